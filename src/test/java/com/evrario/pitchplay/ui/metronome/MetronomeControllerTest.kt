/*
 * Tests MetronomeController running on a real MetronomeEngine over Robolectric's AudioTrack. The
 * cases are beat order together with the written click sound, stopping and blocking while a song
 * plays, and stopping when the panel closes. The shadow below routes the engine's 16-bit writes
 * into Robolectric's byte path. That lets the first test collect every written byte through a data
 * listener and compare it sample by sample with the click samples.
 */
package com.evrario.pitchplay.ui.metronome

import android.app.Application
import android.media.AudioTrack
import androidx.test.core.app.ApplicationProvider
import com.evrario.pitchplay.data.audio.metronome.ClickSamples
import com.evrario.pitchplay.data.audio.metronome.MetronomeEngine
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [MetronomeControllerTest.ShortPcmAudioTrack::class])
class MetronomeControllerTest {
    /** Robolectric's AudioTrack takes byte and buffer writes; this passes the engine's 16-bit writes to the same path. */
    @Implements(AudioTrack::class)
    class ShortPcmAudioTrack : ShadowAudioTrack() {
        @Implementation
        protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
            // Packs size shorts little-endian into 2·size bytes.
            val bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN)
            bytes.asShortBuffer().put(data, offset, size)
            // Hands the bytes to the byte path and converts the returned byte count back to
            // shorts; for example, 100 shorts become 200 bytes, and a return of 200 reports 100.
            return native_write_byte(bytes.array(), 0, size * 2, format, blocking) / 2
        }
    }

    @Test
    fun clicksAtTheBpmWithTheAccentOnBeatOneAndReportsEachBeat() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val written = ByteArrayOutputStream()
        // The listener runs off the test thread, so it and the later read lock the same stream.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> synchronized(written) { written.write(data) } }
        ShadowAudioTrack.addAudioDataListener(listener)
        val beats = Collections.synchronizedList(mutableListOf<Int>())
        lateinit var controller: MetronomeController
        // postBeat runs the state update inline and then records the beat the controller reports.
        // lateinit lets the lambda reach the controller it is passed to.
        controller = MetronomeController(MetronomeEngine(app), initialBpm = 150, initialTimeSignature = TimeSignature.THREE_FOUR,
            postBeat = { update -> update(); beats.add(controller.state.value.currentBeat) })

        controller.start()
        assertTrue(controller.state.value.isRunning)
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s for seven beats: two full bars of three plus the next downbeat.
        while (beats.size < 7 && System.currentTimeMillis() < deadline) Thread.sleep(5)
        controller.stop()
        ShadowAudioTrack.removeAudioDataListener(listener)
        assertFalse(controller.state.value.isRunning)
        // In 3/4 the beat index cycles through 0, 1 and 2 and then starts again.
        assertEquals(listOf(0, 1, 2, 0, 1, 2, 0), beats.take(7))

        // The sound: at 150 BPM a click starts every 17 640 frames, the accent on each first of three.
        val pcm = synchronized(written) { written.toByteArray() }
        // Decodes two bytes per sample, little-endian, matching the order the shadow wrote them
        // in.
        val frames = ShortArray(pcm.size / 2).also { ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
        val samples = ClickSamples.load(app)
        // Compares only the first six beats. Beats 0 and 3 must carry the accent; beat 3, for
        // example, must start at 3 × 17 640 = 52 920.
        for (beat in 0 until 6) {
            val expected = if (beat % 3 == 0) samples.accent else samples.click
            val at = beat * 17_640
            assertArrayEquals("beat $beat", expected, frames.copyOfRange(at, at + expected.size))
        }
    }

    @Test
    fun songPlaybackStopsTheClickAndBlocksStarting() {
        val controller = MetronomeController(MetronomeEngine(ApplicationProvider.getApplicationContext()), 120, TimeSignature.FOUR_FOUR)
        controller.start()
        // Song playback stops a click that is already running.
        controller.onSongPlayingChanged(true)
        assertFalse(controller.state.value.isRunning)
        // Starting while a song plays does nothing and sets blockedByPlayback.
        controller.start()
        assertFalse(controller.state.value.isRunning)
        assertTrue(controller.state.value.blockedByPlayback)
        controller.onSongPlayingChanged(false)
        // Once playback has ended, start works again.
        controller.start()
        assertTrue(controller.state.value.isRunning)
        controller.release()
    }

    @Test
    fun togglingThePanelClosedStopsTheClick() {
        val engine = MetronomeEngine(ApplicationProvider.getApplicationContext())
        val controller = MetronomeController(engine, 120, TimeSignature.FOUR_FOUR)
        // Opens the panel before starting the click.
        controller.toggleOpen()
        controller.start()
        assertTrue(engine.isRunning)
        controller.toggleOpen()
        // Closing the panel hides it and stops the engine itself, not just the reported state.
        assertFalse(controller.state.value.isOpen || controller.state.value.isRunning || engine.isRunning)
        controller.release()
    }
}
