/*
 * Drives the Now playing screen inside MainActivity in a narrow window. It covers play and pause,
 * queue navigation, seeking, pitch and speed, repeat, the panel toggles, video, jump points, the
 * metronome, performance mode and lyrics. openBeta stores three songs and loads the second into
 * the service's ExoPlayer, so every test starts on Beta at queue position 2 of 3. The checks then
 * poll the player, the screen or the stored song, because each of them changes asynchronously
 * after a tap.
 */
package com.evrario.pitchplay.ui.player

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.text.AnnotatedString
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.evrario.pitchplay.AppProcessStart
import com.evrario.pitchplay.MainActivity
import com.evrario.pitchplay.PhoneRule
import com.evrario.pitchplay.until
import com.evrario.pitchplay.showing
import com.evrario.pitchplay.inDialog
import com.evrario.pitchplay.wav
import com.evrario.pitchplay.data.db.Song
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.ReplacementServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h800dp", shadows = [AppProcessStart::class])
class PlayerScreenTest {
    private val phone = PhoneRule()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(phone).around(rule)

    private val app get() = phone.app
    /**
     * Cast to ExoPlayer for pauseAtEndOfMediaItems, which Player lacks; single() requires exactly
     * one session.
     */
    private val player: ExoPlayer get() = phone.service.sessions.single().player as ExoPlayer

    /** A song of [seconds] of audio, or of a file the player cannot read (it then never moves on by itself). */
    private fun song(id: String, title: String, video: Boolean = false, playable: Boolean = true, seconds: Int = 30) = Song(
        id = id, url = "https://www.youtube.com/watch?v=$id", title = title, artist = "Artist $id", durationSec = seconds,
        audioPath = File(app.filesDir, "audio/$id.wav").let { if (playable) wav(it, seconds) else it.apply { parentFile!!.mkdirs(); writeText(id) }.path },
        addedAt = 1_000L,
        videoPath = if (video) File(app.filesDir, "video/$id.mp4").apply { parentFile!!.mkdirs(); writeText(id) }.path else null,
    )

    /**
     * True when any node has that content description, without failing when none does.
     */
    private fun described(text: String) = rule.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()

    private fun stored(id: String = "b") = runBlocking { app.songRepository.getSong(id)!! }

    private fun chip(label: String) = rule.onNode(hasText(label) and hasClickAction())

    /**
     * Sets the field's text in one step through the SetText semantics action instead of typing key
     * by key.
     */
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label))
        .performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }

    /** Three songs in the library; the second is opened in the player from its dashboard row. */
    private fun openBeta(video: Boolean = false, playable: Boolean = true, seconds: Int = 30) {
        runBlocking {
            // Only Beta gets the video and length arguments; all three songs share the same
            // playability.
            listOf(song("a", "Alpha", playable = playable), song("b", "Beta", video, playable, seconds), song("c", "Gamma", playable = playable))
                .forEach { app.songRepository.mergeDownloadedMedia(it) }
        }
        rule.until { rule.showing("Gamma") }
        // A tap before the dashboard's controller connects loads nothing; back to the list and again.
        rule.until {
            if (player.currentMediaItem?.mediaId != "b") {
                // When the player screen has opened with some other song, no Open in player button
                // is shown, so the loop goes back to the list and tries again.
                if (described("Open in player")) rule.onAllNodesWithContentDescription("Open in player")[1].performClick()
                else rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            }
            player.currentMediaItem?.mediaId == "b"
        }
        // Loading may have succeeded without the player screen showing, so it is opened once more.
        if (!rule.showing("Now playing")) rule.onAllNodesWithContentDescription("Open in player")[1].performClick()
        // 2 / 3 is Beta's place in the three-song queue.
        rule.until { rule.showing("Now playing") && rule.showing("Artist b · 2 / 3") }
    }

    @Test
    fun playAndPause() {
        // Robolectric's audio output takes the first tens of seconds at once; the song outlasts that.
        openBeta(seconds = 300)
        rule.onNodeWithContentDescription("Play").performClick()
        rule.until { player.isPlaying }
        // The button shows Pause while the player plays; it may show Play for a moment while it buffers.
        rule.until {
            // Taps only while Pause is shown, and repeats until the player no longer wants to
            // play.
            if (described("Pause")) rule.onNodeWithContentDescription("Pause").performClick()
            !player.playWhenReady
        }
    }

    @Test
    fun nextAndPreviousFollowTheQueue() {
        // Audio the player cannot read keeps it on the song it was sent to.
        openBeta(playable = false)
        rule.onNodeWithContentDescription("Next song").performClick()
        // Next must move the player from b to c and show Gamma's title; Previous then returns to
        // Beta.
        rule.until { player.currentMediaItem?.mediaId == "c" && rule.showing("Gamma") }
        rule.onNodeWithContentDescription("Previous song").performClick()
        rule.until { player.currentMediaItem?.mediaId == "b" && rule.showing("Beta") }
    }

    @Test
    fun seekBarAndTenSecondJumpsMoveThePlayhead() {
        openBeta()
        // Waits for 0:30, the song's 30 s length, before seeking.
        rule.until { rule.showing("0:30") }
        // The seek bar is the node with progress range info. Setting 15 000 must move the player
        // to 15 s, within 100 ms either way.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(15_000f) }
        rule.until { player.currentPosition in 14_900L..15_100L && rule.showing("0:15") }
        // +10s takes the playhead from 15 s to 25 s, and -10s then brings it back to 15 s.
        rule.onNodeWithContentDescription("+10s").performClick()
        rule.until { player.currentPosition in 24_900L..25_100L }
        rule.onNodeWithContentDescription("-10s").performClick()
        rule.until { player.currentPosition in 14_900L..15_100L }
    }

    @Test
    fun pitchAndSpeedChangeThePlayerAndAreSavedForTheSong() {
        openBeta()
        rule.onNodeWithContentDescription("Pitch up").performClick()
        rule.onNodeWithContentDescription("Pitch up").performClick()
        // Two taps give +2 semitones, shown both as the key and as the counter.
        rule.until { rule.showing("Key +2") && rule.showing("+2") }
        rule.onNodeWithContentDescription("Faster").performClick()
        // One tap of Faster shows 105% and sets the player speed to 1.05.
        rule.until { rule.showing("105%") && player.playbackParameters.speed == 1.05f }
        // Both values are saved on the song as 2 semitones and 105 percent.
        rule.until { stored().let { it.pitchSemitones == 2 && it.speedPercent == 105 } }
    }

    @Test
    fun repeatOneLoopsTheSongAndTurnsBackOff() {
        openBeta()
        // The same chip turns repeat-one on and, tapped again, back off.
        chip("Repeat one").performClick()
        rule.until { player.repeatMode == Player.REPEAT_MODE_ONE }
        chip("Repeat one").performClick()
        rule.until { player.repeatMode == Player.REPEAT_MODE_OFF }
    }

    @Test
    fun audioAndLyricsPanelsHideAndShow() {
        openBeta()
        chip("Audio").performClick()
        // Each panel is detected by one of its buttons: Pitch up for audio, and Add lyrics
        // manually for lyrics.
        rule.until { !described("Pitch up") }
        chip("Audio").performClick()
        rule.until { described("Pitch up") }
        chip("Lyrics").performClick()
        rule.until { !described("Add lyrics manually") }
        chip("Lyrics").performClick()
        rule.until { described("Add lyrics manually") }
    }

    @Test
    fun videoShowsHidesAndGoesFullScreen() {
        openBeta(video = true)
        // The full-screen button appears only because Beta has a video path.
        rule.until { described("Full-screen video") }
        rule.onNodeWithContentDescription("Full-screen video").performClick()
        rule.until { described("Exit full-screen") }
        rule.onNodeWithContentDescription("Exit full-screen").performClick()
        rule.until { !described("Exit full-screen") }
        // The Video chip hides the video along with its full-screen button.
        chip("Video").performClick()
        rule.until { !described("Full-screen video") }
    }

    @Test
    fun jumpPointsAreAddedRenamedSeekedToAndDeleted() {
        openBeta()
        rule.until { rule.showing("0:30") }
        // Moves to 10 s, so the jump point is added there.
        rule.onNodeWithContentDescription("+10s").performClick()
        rule.until { player.currentPosition in 9_900L..10_100L }
        rule.onNodeWithContentDescription("Add jump point at current position").performClick()
        rule.until { described("Rename jump point") }
        rule.onNodeWithContentDescription("Rename jump point").performClick()
        type("Label", "Chorus")
        rule.inDialog("Save").performClick()
        // The jump point is listed as its time followed by its label.
        rule.until { rule.showing("0:10  Chorus") }
        assertEquals(listOf("Chorus"), runBlocking { app.songRepository.getJumpPoints("b") }.map { it.label })
        rule.onNodeWithContentDescription("-10s").performClick()
        // -10s brings the playhead back to 0 before the jump point is tapped.
        rule.until { player.currentPosition < 100L }
        rule.onNodeWithText("0:10  Chorus").performClick()
        // Tapping the jump point seeks to its 10 s position.
        rule.until { player.currentPosition in 9_900L..10_100L }
        rule.onNodeWithContentDescription("Delete jump point").performClick()
        rule.until { !described("Delete jump point") }
        assertEquals(0, runBlocking { app.songRepository.getJumpPoints("b") }.size)
        // The Jump points chip hides the panel together with its add button.
        chip("Jump points").performClick()
        rule.until { !described("Add jump point at current position") }
    }

    @Test
    fun metronomePanelOpensAndCloses() {
        openBeta()
        chip("Metronome").performClick()
        rule.until { described("Close metronome") }
        rule.onNodeWithContentDescription("Close metronome").performClick()
        rule.until { !described("Close metronome") }
    }

    @Test
    fun performanceModePausesAtTheEndAndSwipesToTheNextSong() {
        openBeta()
        rule.onNodeWithContentDescription("Start performance mode").performClick()
        // Performance mode sets pauseAtEndOfMediaItems on the player.
        rule.until { described("Exit performance mode") && player.pauseAtEndOfMediaItems }
        // Swipes 300 px to the left across the No lyrics area, since Beta has no lyrics.
        rule.onNodeWithText("No lyrics").performTouchInput { swipeLeft(startX = centerX + 150f, endX = centerX - 150f) }
        // The swipe moves to Gamma without starting playback.
        rule.until { player.currentMediaItem?.mediaId == "c" && !player.playWhenReady }
        rule.onNodeWithContentDescription("Exit performance mode").performClick()
        // Leaving performance mode clears the flag.
        rule.until { !described("Exit performance mode") && !player.pauseAtEndOfMediaItems }
    }

    @Test
    fun lyricsTypedByHandAreSavedAndShown() {
        openBeta()
        rule.onNodeWithContentDescription("Add lyrics manually").performClick()
        // The only text field that matters is the one inside the dialog.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
            .performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("La la la")) }
        rule.inDialog("Save").performClick()
        rule.until { rule.showing("La la la") && described("Edit lyrics") }
        // Saved on the song with the source recorded as manual.
        assertEquals("La la la" to "manual", stored().let { it.lyrics to it.lyricsSource })
    }

    @Test
    fun lyricsFoundOnGeniusShowWithoutASongChange() {
        // Sets up the Genius stub with a token and a song matching Beta's title and artist before
        // the screen opens.
        ReplacementServer.start().genius.apply {
            addToken("YOUR_GENIUS_ACCESS_TOKEN")
            addSong("Beta", "Artist b", "First line\nSecond line")
        }
        openBeta()
        rule.onNodeWithContentDescription("Find lyrics on Genius").performClick()
        // The search hit is found by its artist text inside the dialog.
        rule.until { rule.onAllNodes(hasText("Artist b") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("Artist b") and hasAnyAncestor(isDialog())).performClick()
        rule.until { rule.onAllNodes(hasText("Lyrics (editable)") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        rule.inDialog("Save").performClick()
        rule.until { rule.showing("First line") }
        // Saving the lyrics leaves the player on Beta; the lyrics are stored with the source
        // genius.
        assertEquals("b", player.currentMediaItem?.mediaId)
        assertEquals("genius", stored().lyricsSource)
    }
}
