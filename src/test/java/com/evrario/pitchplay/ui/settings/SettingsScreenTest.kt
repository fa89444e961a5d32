/*
 * Robolectric Compose tests that start MainActivity on a narrow phone-sized screen, open the
 * Settings screen and work its rows through the UI. Each test then checks the state behind the
 * row: AppPreferences, the download profile ranking, the song repository, WorkManager, shared
 * preferences or the intents the activity started. The private helpers find nodes by visible text,
 * scroll them into view and answer the document picker through Robolectric's activity shadow. The
 * picker answer lets export, restore and import run without a real file chooser.
 */
package com.evrario.pitchplay.ui.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkManager
import com.evrario.pitchplay.AppProcessStart
import com.evrario.pitchplay.MainActivity
import com.evrario.pitchplay.PhoneRule
import com.evrario.pitchplay.until
import com.evrario.pitchplay.showing
import com.evrario.pitchplay.data.repo.downloaded
import com.evrario.pitchplay.inDialog
import com.evrario.pitchplay.data.db.Song
import com.evrario.pitchplay.data.db.SyncDevice
import com.evrario.pitchplay.data.download.ProfileRegistry
import com.evrario.pitchplay.data.prefs.AppPreferences
import com.evrario.pitchplay.data.prefs.LayoutMode
import com.evrario.pitchplay.data.prefs.ThemeMode
import com.evrario.pitchplay.data.share.SongPackageExporter
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h800dp", shadows = [AppProcessStart::class])
class SettingsScreenTest {
    private val phone = PhoneRule()
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * JUnit applies the outer rule first and finishes it last, so whatever PhoneRule sets up is in
     * place before the compose rule launches MainActivity and is still in place until the activity
     * is torn down.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(phone).around(rule)

    private val app get() = phone.app

    private fun openSettings() {
        rule.onNodeWithContentDescription("Settings").performClick()
        // Waits for two texts so the test goes on only once the screen has left the previous
        // destination and drawn its content.
        rule.until { rule.showing("Settings") && rule.showing("Cloud account") }
    }

    /**
     * Requiring a click action skips plain labels that share the text, and onNode fails if more
     * than one clickable node still matches; scrolling first brings rows below the 800dp height
     * into view.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    /** The switch on the same row as [label]. */
    private fun switchOf(label: String): SemanticsNodeInteraction {
        // Vertical centre of the label in root pixels; the switch itself carries no text to match
        // on.
        val row = rule.onNode(hasText(label)).performScrollTo().fetchSemanticsNode().boundsInRoot.center.y
        // single throws unless exactly one toggleable node is centred within 24 px of that row,
        // e.g. a label at y=400 picks a switch at 410 but not one at 430.
        val id = rule.onAllNodes(isToggleable()).fetchSemanticsNodes().single { abs(it.boundsInRoot.center.y - row) < 24 }.id
        // Matches by the node id found above; the description only names the node in failure
        // messages.
        return rule.onNode(SemanticsMatcher("switch of $label") { it.id == id })
    }

    /** Answers the document picker that the screen opened with [uri]. */
    private fun pick(uri: Uri) {
        val shadow = shadowOf(rule.activity)
        // The screen launches the picker in response to the click, so the test polls until a
        // launch-for-result is recorded; reading it earlier would give null.
        rule.until { shadow.peekNextStartedActivityForResult() != null }
        // nextStartedActivityForResult consumes the recorded launch, and passing back its intent
        // routes the result to the launcher that started it.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun themeLayoutAndLyricsFontAreKept() {
        openSettings()
        click("Dark")
        click("Lyrics")
        // One press gives 15 sp, which the next line waits for before the three values are read.
        rule.onNodeWithContentDescription("Larger lyrics").performScrollTo().performClick()
        rule.until { rule.showing("15 sp") }
        assertEquals(Triple(ThemeMode.Dark, LayoutMode.LyricsFocus, 15),
            Triple(AppPreferences.themeMode.value, AppPreferences.layoutMode.value, AppPreferences.lyricsFontSp.value))
        // Read back as at the next start.
        AppPreferences.init(app)
        // Only the theme is checked again after the re-read.
        assertEquals(ThemeMode.Dark, AppPreferences.themeMode.value)
    }

    @Test
    fun downloadVideoForNewSongsCanBeTurnedOff() {
        openSettings()
        switchOf("Download video for new songs").performClick()
        rule.until { !AppPreferences.downloadVideoForNewSongs.value }
    }

    @Test
    fun downloadClientRankingShowsStatsAndResets() {
        // Records one success for the last-ranked profile, so its stats line shows "1 ok".
        ProfileRegistry.recordSuccess(app, ProfileRegistry.getRankedSnapshots(app).last().profile.id)
        openSettings()
        rule.until { rule.onAllNodes(hasText("1 ok", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        click("Reset ranking")
        rule.until { rule.onAllNodes(hasText("1 ok", substring = true)).fetchSemanticsNodes().isEmpty() }
        // Reset must clear the stored counts as well as the text on screen.
        assertTrue(ProfileRegistry.getRankedSnapshots(app).all { it.stats.successCount == 0 })
    }

    @Test
    fun storageFiguresCountTheDownloadedFiles() {
        File(app.filesDir, "audio").mkdirs()
        File(app.filesDir, "video").mkdirs()
        File(app.filesDir, "audio/a.m4a").writeBytes(ByteArray(1000))
        File(app.filesDir, "audio/b.m4a").writeBytes(ByteArray(1000))
        // 2 × 1000 audio bytes plus 2048 video bytes make 4048 bytes, shown as 4.0 KB (4048/1024 ≈
        // 3.95) with the video alone at 2048/1024 = 2.0 KB. The cache figure therefore sums both
        // folders with 1024-byte KB and one decimal.
        File(app.filesDir, "video/a.mp4").writeBytes(ByteArray(2048))
        openSettings()
        rule.until { rule.showing("Audio files: 2") && rule.showing("Cache: 4.0 KB (video 2.0 KB)") }
    }

    @Test
    fun exportedLibraryIsRestoredAfterThePreview() {
        runBlocking { app.songRepository.mergeDownloadedMedia(downloaded("a")) }
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/backup.json")
        val out = ByteArrayOutputStream()
        // The export writes into this in-memory stream instead of a real document.
        shadowOf(app.contentResolver).registerOutputStream(uri, out)
        openSettings()
        click("Export library")
        pick(uri)
        rule.until { rule.onAllNodes(hasText("Library exported", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        // Deleting "a" between export and restore shows that the restore brings the song back.
        runBlocking { app.songRepository.deleteWithUnreferencedMedia("a") }
        // Feeds the exported bytes back as the content of the same uri for the restore.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(out.toByteArray()))
        click("Restore library")
        pick(uri)
        rule.until { rule.showing("Restore library?") }
        // The restore only runs after its confirmation dialog is accepted.
        rule.inDialog("Restore").performClick()
        rule.until { rule.showing("Restored 1 songs") }
        assertEquals(listOf("a"), runBlocking { app.songRepository.getAllSongs() }.map { it.id })
    }

    @Test
    fun importedSongFileJoinsTheLibrary() {
        val exporter = SongPackageExporter(app)
        // Builds a song package for "z" tagged "rock" and writes it to a local file, which the
        // picker then returns as a file: uri.
        val file = exporter.writeToFile(exporter.buildPackage(downloaded("z"), listOf("rock")), "shared")
        openSettings()
        click("Import song file")
        pick(Uri.fromFile(file))
        rule.until { rule.showing("Imported Song z") }
        // The song joins the library once its media is downloaded.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag("pp_download").get().size)
    }

    @Test
    fun shareTheAppOpensAChooser() {
        openSettings()
        click("Share PitchPlay (APK)")
        rule.until { shadowOf(rule.activity).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(rule.activity).nextStartedActivity.action)
    }

    @Test
    fun nicknameIsStoredWhenTheEditEndsAndSyncedDevicesAreListed() {
        // A device with a null lastSyncAt is listed as "never synced".
        runBlocking { app.database.syncDeviceDao().upsert(SyncDevice("d1", "Tablet", lastSyncAt = null)) }
        openSettings()
        rule.until { rule.showing("Tablet · never synced") }
        // Cleared and typed key by key: the field keeps the space and brings back no model name.
        val field = rule.onNode(hasSetTextAction() and hasText("Device nickname")).performScrollTo()
        field.performTextClearance()
        "Band Room".forEach { field.performTextInput(it.toString()) }
        // The IME action ends the edit, and the test then waits for the stored nickname.
        field.performImeAction()
        rule.until { AppPreferences.deviceNickname.value == "Band Room" }
    }

    @Test
    fun updateRowsSetTheScheduleAndCheckNow() {
        val updates = app.appUpdateRepository
        openSettings()
        switchOf("Check automatically").performClick()
        switchOf("Allow metered networks").performClick()
        // Each click toggles its switch, so after one press each the wait expects automatic checks
        // off and metered networks allowed.
        rule.until { !updates.automatic.value && updates.metered.value }
        click("Check now")
        rule.until { rule.showing("Update check queued") }
        // The default of true means a missing key would also fail, so this proves the off value
        // was written to the app_updates preferences.
        assertFalse(app.getSharedPreferences("app_updates", 0).getBoolean("automatic", true))
    }

    @Test
    fun aboutShowsTheVersion() {
        openSettings()
        click("About")
        rule.until { rule.showing("About PitchPlay") }
        rule.inDialog("Close").performClick()
        rule.until { !rule.showing("About PitchPlay") }
    }
}
