/*
 * Runs MainActivity in a narrow phone-sized window and exercises the dashboard's song list. It
 * covers adding by URL, tag and device filters, the count and total time, playback, shuffle and
 * repeat, drag reordering, the per-song menu actions and the footer bar. The helpers reach the
 * app's repository, database, WorkManager and the media session's player through PhoneRule. Songs
 * are seeded straight into the repository. Most checks poll until the screen or stored state
 * catches up, since the list, downloads and playback all update asynchronously.
 */
package com.evrario.pitchplay.ui.dashboard

import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.media3.common.Player
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.evrario.pitchplay.AppProcessStart
import com.evrario.pitchplay.MainActivity
import com.evrario.pitchplay.PhoneRule
import com.evrario.pitchplay.until
import com.evrario.pitchplay.showing
import com.evrario.pitchplay.inDialog
import com.evrario.pitchplay.TestWork
import com.evrario.pitchplay.data.db.Song
import com.evrario.pitchplay.data.db.SongTag
import com.evrario.pitchplay.data.db.Tag
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
class DashboardScreenTest {
    private val phone = PhoneRule()
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * PhoneRule is the outer rule, so its setup runs before the activity is launched and its
     * teardown runs after the activity has closed.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(phone).around(rule)

    private val app get() = phone.app
    private val repo get() = app.songRepository
    /**
     * Assumes the playback service holds exactly one session; single() throws if there is none yet
     * or more than one.
     */
    private val player: Player get() = phone.service.sessions.single().player

    /**
     * A downloaded song gets a small file named after its id under audio/, so its audioPath points
     * at an existing file. Otherwise audioPath is empty, and the tap test uses that as a song
     * without audio.
     */
    private fun song(id: String, title: String, downloaded: Boolean = true, durationSec: Int = 200): Song {
        val audio = if (downloaded) File(app.filesDir, "audio/$id.m4a").apply { parentFile!!.mkdirs(); writeText(id) }.path else ""
        return Song(
            id = id, url = "https://www.youtube.com/watch?v=$id", title = title, artist = "Artist $id",
            durationSec = durationSec, audioPath = audio, addedAt = 1_000L,
        )
    }

    /**
     * Blocks the test thread while each song is merged into the repository, one at a time in
     * argument order.
     */
    private fun add(vararg songs: Song) = runBlocking { songs.forEach { repo.mergeDownloadedMedia(it) } }

    private fun waitFor(text: String) = rule.until { rule.showing(text) }

    private fun waitGone(text: String) = rule.until { !rule.showing(text) }

    /**
     * Reads the persisted order rather than the screen, so the reorder and delete checks see what
     * was actually stored.
     */
    private fun titles() = runBlocking { repo.getAllSongs().sortedBy { it.sortOrder }.map { it.title } }

    private fun menu(row: Int, item: String) {
        rule.onAllNodesWithContentDescription("Song options")[row].performClick()
        rule.onNodeWithText(item).performClick()
    }

    /**
     * Sorts the given titles by the top edge of the first node showing each, which gives their
     * on-screen order from top to bottom; a result starting with Gamma means Gamma's row is
     * highest.
     */
    private fun rowOrder(vararg titles: String) =
        titles.sortedBy { rule.onAllNodesWithText(it)[0].fetchSemanticsNode().boundsInRoot.top }

    /** Taps a row until the song is the player's; a tap before the dashboard's controller connects does nothing. */
    private fun play(title: String, id: String) = rule.until {
        // Taps again only while the player holds some other song, so a tap that has already landed
        // is not repeated.
        if (player.currentMediaItem?.mediaId != id) rule.onAllNodesWithText(title)[0].performClick()
        player.currentMediaItem?.mediaId == id
    }

    /**
     * Lists every work request tagged pp_download, in any state, blocking until WorkManager
     * answers.
     */
    private fun work(): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosByTag("pp_download").get()

    @Test
    fun addByUrlShowsTheDownloadRowWithRetryAndDismiss() {
        rule.onNodeWithText("Add by URL").performTextInput("https://youtu.be/aBcDeFgHi_0")
        rule.onNodeWithText("Add").performClick()
        // The new row shows the video id taken from the short link, so the test waits on that
        // text.
        waitFor("aBcDeFgHi_0")
        // The replacement server has no such video, so the download fails.
        assertEquals(WorkInfo.State.FAILED, TestWork(app).run(work().single().id).state)
        waitFor("Retry")
        rule.onNodeWithText("Retry").performClick()
        // Retry puts the download back in the queue, so exactly one request must now be ENQUEUED.
        rule.until { work().count { it.state == WorkInfo.State.ENQUEUED } == 1 }
        // Checks both conditions together: the failed state's Retry button has gone while the row
        // itself remains.
        rule.until { !rule.showing("Retry") && rule.showing("aBcDeFgHi_0") }
        rule.onNodeWithContentDescription("Dismiss").performClick()
        // Dismiss removes the row from the list entirely.
        waitGone("aBcDeFgHi_0")
    }

    @Test
    fun tagChipsFilterTheListAlsoForTagsStoredWithCapitals() = runBlocking<Unit> {
        add(song("a", "Alpha"), song("b", "Beta"))
        // A tag that came in through sync keeps its capitals.
        val rock = app.database.tagDao().insertTag(Tag(name = "Rock"))
        app.database.tagDao().linkSongTag(SongTag("a", rock))
        waitFor("Rock")
        // The tag is stored as Rock with a capital, yet tapping its chip must still match song a.
        rule.onAllNodesWithText("Rock")[0].performClick()
        // The filter leaves only the tagged song; tapping All afterwards clears the filter and
        // Beta comes back.
        waitGone("Beta")
        rule.onNodeWithText("Alpha").assertExists()
        rule.onNodeWithText("All").performClick()
        waitFor("Beta")
    }

    @Test
    fun countAndTotalTimeFollowTheList() {
        add(song("a", "Alpha", durationSec = 200), song("b", "Beta", durationSec = 250))
        // The two durations add up to 200 s + 250 s = 450 s, which is shown as 7:30 after the
        // count of two songs.
        waitFor("2 songs · 7:30")
    }

    @Test
    fun onThisDeviceShowsOnlyTheSongsChosenInTheDialog() {
        add(song("a", "Alpha"), song("b", "Beta"))
        waitFor("Beta")
        rule.onNodeWithText("Choose songs").performClick()
        rule.inDialog("Beta").performClick()
        rule.inDialog("Save").performClick()
        // The switch has no text of its own, so it is found by its Switch role; onNode fails if
        // more than one node matches.
        rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)).performClick()
        // After the dialog choice made by tapping Beta is saved and the switch is turned on, Beta
        // is hidden and Alpha stays listed.
        waitGone("Beta")
        rule.onNodeWithText("Alpha").assertExists()
    }

    @Test
    fun shuffleKeepsTheCurrentSongFirstAndStopsReorderingRepeatLoopsThePlayer() {
        add(song("a", "Alpha"), song("b", "Beta"), song("c", "Gamma"))
        waitFor("Gamma")
        // Gamma is started first so that shuffle has a current song to keep at the top.
        play("Gamma", "c")
        rule.onNodeWithContentDescription("Shuffle").performClick()
        rule.onNodeWithContentDescription("Shuffle").assertIsOn()
        // While shuffle is on, no drag handles are shown, so the list cannot be reordered by hand.
        rule.onAllNodesWithContentDescription("Drag to reorder").assertCountEquals(0)
        // Gamma was added last, yet it is now the topmost of the three rows.
        assertEquals("Gamma", rowOrder("Alpha", "Beta", "Gamma").first())
        rule.onNodeWithContentDescription("Repeat all").assertIsOff().performClick()
        rule.onNodeWithContentDescription("Repeat all").assertIsOn()
        // The toggle's on state is checked on screen first; the player's repeat mode changes
        // asynchronously, so it is polled.
        rule.until { player.repeatMode == Player.REPEAT_MODE_ALL }
    }

    @Test
    fun tappingASongPlaysItAndASongWithoutAudioPlaysNothing() {
        // Beta is added without an audio file, so its audioPath is empty.
        add(song("a", "Alpha"), song("b", "Beta", downloaded = false), song("c", "Gamma"))
        waitFor("Beta")
        play("Gamma", "c")
        assertTrue(player.playWhenReady)
        rule.onNodeWithText("Beta").performClick()
        // Lets any player command caused by the tap settle before checking that the player still
        // holds song c.
        rule.waitForIdle()
        assertEquals("c", player.currentMediaItem?.mediaId)
    }

    @Test
    fun footerBarShowsTheCurrentSongPlaysItAndOpensThePlayer() {
        add(song("a", "Alpha"))
        waitFor("Alpha")
        play("Alpha", "a")
        // Paused from elsewhere (the notification, a headset); the bar's button starts it again.
        rule.runOnIdle { player.pause() }
        rule.onNodeWithContentDescription("Play").performClick()
        rule.until { player.playWhenReady }
        // Taps the last node showing Alpha rather than the list row, and expects that tap to open
        // the Now playing screen.
        rule.onAllNodesWithText("Alpha").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        waitFor("Now playing")
    }

    @Test
    fun openInPlayerLoadsTheSongAndShowsThePlayer() {
        add(song("a", "Alpha"), song("b", "Beta"))
        waitFor("Beta")
        // Index 1 is the button on the second row, Beta.
        rule.onAllNodesWithContentDescription("Open in player")[1].performClick()
        waitFor("Now playing")
        // Open in player loads the song without starting it: Beta must be the current item while
        // playWhenReady stays false.
        rule.until { player.currentMediaItem?.mediaId == "b" && !player.playWhenReady }
        waitFor("Beta")
    }

    @Test
    fun draggingARowReordersTheLibrary() {
        add(song("a", "Alpha"), song("b", "Beta"), song("c", "Gamma"))
        waitFor("Gamma")
        // The drag handles live only in the unmerged tree; index 0 is the handle of the top row,
        // Alpha.
        rule.onAllNodesWithContentDescription("Drag to reorder", useUnmergedTree = true)[0].performTouchInput {
            // Presses the handle, moves 30 px and then 300 px down, and releases, which must carry
            // Alpha below both other rows.
            down(center)
            moveBy(Offset(0f, 30f))
            moveBy(Offset(0f, 300f))
            up()
        }
        // The stored order after the drop: Alpha has moved from first to last.
        rule.until { titles() == listOf("Beta", "Gamma", "Alpha") }
    }

    @Test
    fun editSetsTitleAndClearsTheArtist() {
        add(song("a", "Alpha"))
        waitFor("Alpha")
        menu(0, "Edit")
        // Each field is found by its label text combined with a set-text action, which excludes
        // plain text nodes that show the same words.
        rule.onNode(hasSetTextAction() and hasText("Title")).performTextReplacement("Alpha (live)")
        // A single space typed as the artist ends up stored as null, so blank input clears the
        // artist instead of saving whitespace.
        rule.onNode(hasSetTextAction() and hasText("Artist")).performTextReplacement(" ")
        rule.inDialog("Save").performClick()
        rule.until { runBlocking { repo.getSong("a") }!!.let { it.title == "Alpha (live)" && it.artist == null } }
    }

    @Test
    fun editTagsAddsAndRemovesTags() {
        add(song("a", "Alpha"))
        waitFor("Alpha")
        menu(0, "Edit tags")
        rule.onNode(hasSetTextAction() and hasText("New tag")).performTextInput("Live Set")
        rule.inDialog("Add tag").performClick()
        val tags = { runBlocking { app.database.tagDao().getTagsForSong("a") }.map { it.name } }
        // The typed Live Set is stored as liveset, lower-cased with the space removed.
        rule.until { tags() == listOf("liveset") }
        // The remove button's description uses the stored tag name.
        rule.onNodeWithContentDescription("Remove liveset").performClick()
        rule.until { tags().isEmpty() }
    }

    @Test
    fun redownloadQueuesTheSongsUrl() {
        add(song("a", "Alpha"))
        waitFor("Alpha")
        menu(0, "Re-download")
        // Re-download queues work tagged pp_url= followed by the song's stored URL.
        rule.until { work().any { "pp_url=https://www.youtube.com/watch?v=a" in it.tags } }
    }

    @Test
    fun shareOpensThePartsSheetAndAChooserWithTheTickedParts() {
        add(song("a", "Alpha"))
        waitFor("Alpha")
        menu(0, "Share")
        // The parts sheet's title names the song; its Share button must then open a system
        // chooser.
        rule.until { rule.showing("Share Alpha") }
        rule.inDialog("Share").performClick()
        // peekNextStartedActivity leaves the intent in place, so the assertion below can take it
        // with nextStartedActivity.
        rule.until { shadowOf(rule.activity).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(rule.activity).nextStartedActivity.action)
    }

    @Test
    fun deleteRemovesTheSongAfterConfirming() {
        add(song("a", "Alpha"), song("b", "Beta"))
        waitFor("Beta")
        menu(0, "Delete")
        // Delete is chosen twice: first in the menu of row 0, Alpha, and then again to confirm in
        // the dialog.
        rule.inDialog("Delete").performClick()
        // Checks the repository first, then that Alpha's row has left the screen.
        rule.until { titles() == listOf("Beta") }
        waitGone("Alpha")
    }
}
