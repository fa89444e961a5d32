/*
 * Walks MainActivity from the dashboard to LAN sync and to each settings screen and back again,
 * then checks that a wide window shows the song list beside the player. Each destination is
 * recognised by a text that only it shows. back() goes through the activity's back dispatcher on
 * the UI thread, the same way a system back press does. PhoneRule wraps the compose rule, so the
 * app is set up before the activity starts.
 */
package com.evrario.pitchplay.ui.nav

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.evrario.pitchplay.AppProcessStart
import com.evrario.pitchplay.MainActivity
import com.evrario.pitchplay.PhoneRule
import com.evrario.pitchplay.until
import com.evrario.pitchplay.showing
import com.evrario.pitchplay.data.repo.downloaded
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppProcessStart::class])
class AppNavTest {
    private val phone = PhoneRule()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(phone).around(rule)

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    @Config(qualifiers = "w320dp-h800dp")
    fun everyScreenOpensFromTheDashboardAndSettings() {
        rule.onNodeWithContentDescription("LAN sync").performClick()
        rule.until { rule.showing("Looking for devices with the Sync screen open…") }
        back()
        rule.until { rule.showing("PitchPlay") }
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.until { rule.showing("Cloud account") }
        // Pairs each settings row with a text that its screen shows; after each visit, back must
        // return to Settings.
        listOf(
            "Cloud account" to "Username or email",
            "Personal sync" to "Private library sync",
            "Cloud media" to "Offline media",
            "Group catalog" to "Group catalogs",
        ).forEach { (row, screen) ->
            rule.onNode(hasText(row) and hasClickAction()).performScrollTo().performClick()
            rule.until { rule.showing(screen) }
            back()
            rule.until { rule.showing("Settings") }
        }
    }

    @Test
    @Config(qualifiers = "w1000dp-h700dp")
    fun wideWindowShowsTheListBesideThePlayer() {
        // Writes a small audio file, so the merged song has an existing audioPath.
        val audio = File(phone.app.filesDir, "audio/a.m4a").apply { parentFile!!.mkdirs(); writeText("a") }
        runBlocking {
            phone.app.songRepository.mergeDownloadedMedia(
                downloaded("a", "Alpha", audio.path),
            )
        }
        // At 1000 dp wide, the list, the idle player panel and its lyrics area all appear
        // together.
        rule.until { rule.showing("Alpha") && rule.showing("Nothing is playing") && rule.showing("Lyrics") }
        val player = phone.service.sessions.single().player
        // A tap before the list's controller connects does nothing.
        rule.until {
            // Taps only while nothing is loaded, and keeps going until the song's id is current.
            if (player.currentMediaItem == null) rule.onAllNodesWithText("Alpha")[0].performClick()
            player.currentMediaItem?.mediaId == "a"
        }
        // The player panel beside the list follows the song.
        rule.until { rule.showing("Artist a") && !rule.showing("Nothing is playing") }
    }
}
