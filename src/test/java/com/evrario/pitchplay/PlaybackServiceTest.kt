/*
 * Plays test tones through PlaybackService, reached through MediaBrowser controllers inside one
 * Robolectric process, and checks what reaches the audio output and what is stored in the song
 * repository. Each test builds songs with song(), which writes a 440 Hz WAV and stores pitch,
 * speed and tags, then drives the player and waits with until(), which advances the main looper's
 * virtual clock while the player works. output() turns the captured PCM into a frame count and a
 * frequency, so pitch and speed show up as numbers: an octave up doubles 440 to 880, and double
 * speed halves the frames. The service is created and registered for binding before each test and
 * destroyed after it, and the audio listener is removed in the same way.
 */
package com.evrario.pitchplay

import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import com.evrario.pitchplay.data.playback.toMediaItem
import com.evrario.pitchplay.data.prefs.AppPreferences
import com.evrario.pitchplay.data.repo.downloaded
import com.evrario.pitchplay.ui.metronome.MetronomeViewModel
import com.evrario.pitchplay.ui.metronome.TimeSignature
import com.google.common.util.concurrent.ListenableFuture
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack

/** The app's controllers bound to PlaybackService; the audio output is Robolectric's AudioTrack. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PitchPlayApp::class, shadows = [AppProcessStart::class])
class PlaybackServiceTest {
    private val app = ApplicationProvider.getApplicationContext<PitchPlayApp>()
    private val repo = app.songRepository
    /**
     * Collects the bytes of every AudioTrack write during the test; it is locked both when written
     * and when read or reset.
     */
    private val written = ByteArrayOutputStream()
    /**
     * A shadow listener receiving the raw PCM bytes; it appends them under the same lock used by
     * output() and by reset.
     */
    private val audioOut = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> synchronized(written) { written.write(data) } }
    /**
     * Created in bindService and destroyed in close, so each test has its own service instance.
     */
    private lateinit var service: ServiceController<PlaybackService>

    @Before
    fun bindService() {
        // The listener is registered statically on ShadowAudioTrack, so close() must remove it or
        // later tests would keep writing into this buffer.
        ShadowAudioTrack.addAudioDataListener(audioOut)
        // The manifest's FileProvider, new in each test as in each process: it keeps its roots (the files dir) in a static.
        Robolectric.buildContentProvider(FileProvider::class.java)
            .create(app.packageManager.resolveContentProvider("com.evrario.pitchplay.fileprovider", PackageManager.GET_META_DATA)!!)
        // Robolectric binds no services by itself, so the service is created here and its binder
        // is registered for its component name.
        service = Robolectric.buildService(PlaybackService::class.java).create()
        // Any bindService call for this component, such as the one a MediaBrowser makes, gets the
        // binder the service returns for the session interface.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
    }

    @After
    fun close() {
        // Removed first, so no audio written during shutdown reaches this test's buffer.
        ShadowAudioTrack.removeAudioDataListener(audioOut)
        // Destroying the service ends its session; each test creates a new one in bindService.
        service.destroy()
    }

    /**
     * Polls with a real 30 s deadline, so a stuck condition fails with "timed out" instead of
     * hanging.
     */
    private fun until(done: () -> Boolean) {
        // Measured in wall-clock time, because the looper's clock below is virtual.
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Each round moves the main looper's virtual clock 10 ms and runs what is due, where
            // controller callbacks and service work arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // A real 1 ms sleep gives the player's own threads time to run between rounds.
            Thread.sleep(1)
        }
    }

    /**
     * get() is called only after isDone, so it does not block; waiting through until lets the
     * looper deliver the result.
     */
    private fun <T> await(future: ListenableFuture<T>): T = future.also { until { it.isDone } }.get()

    /**
     * Builds a connected controller that presents itself as packageName, by default the app's own
     * package.
     */
    private fun browser(packageName: String = app.packageName): MediaBrowser {
        // Only getPackageName is overridden, so the session sees this package as the caller, as
        // browseTreeForTrustedCallersOnly needs.
        val context = object : ContextWrapper(app) {
            override fun getPackageName() = packageName
        }
        // The token names the service component registered in bindService.
        val token = SessionToken(context, ComponentName(app, PlaybackService::class.java))
        // Connecting completes through the main looper, so await drives it.
        return await(MediaBrowser.Builder(context, token).buildAsync())
    }

    /** A song whose audio is a 440 Hz tone, mono 16-bit 44.1 kHz WAV, in files/audio. */
    private fun song(id: String, pitch: Int = 0, speed: Int = 100, seconds: Int = 1, tag: String? = null) = runBlocking {
        // One second holds 44_100 mono frames of two bytes each; seconds = 2 gives 88_200 frames
        // and 176_400 data bytes.
        val frames = 44_100 * seconds
        // 44 header bytes plus the data, written little-endian as WAV requires.
        val wav = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is 36 plus the data size, for example 176_436 for two seconds; the format
        // block gives PCM, one channel, 44_100 Hz, 88_200 bytes per second, 2-byte frames and 16
        // bits.
        wav.put("RIFF".toByteArray()).putInt(36 + frames * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(44_100).putInt(88_200).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(frames * 2)
        // The amplitude 12_000 stays within a 16-bit sample; each 440 Hz cycle gives one rising
        // zero crossing for output() to count.
        repeat(frames) { wav.putShort((sin(2 * PI * 440 * it / 44_100) * 12_000).toInt().toShort()) }
        // The file is written before the repository hears of it, so the stored audio path points
        // at existing audio.
        val file = File(app.filesDir, "audio/$id.wav").apply { parentFile!!.mkdirs(); writeBytes(wav.array()) }
        // The song is added as downloaded media with this file as its audio.
        repo.mergeDownloadedMedia(downloaded(id, audioPath = file.path))
        // Pitch and speed are stored on the song, so toMediaItem builds the item from these stored
        // values.
        repo.updatePitch(id, pitch)
        repo.updateSpeed(id, speed)
        // The tag is only added when one is given; browseTreeForTrustedCallersOnly uses it for a
        // tag folder.
        tag?.let { repo.addTagToSong(id, it) }
        // Re-read after the updates, so the returned song carries the stored pitch, speed and tag.
        repo.getSong(id)!!
    }

    /** What reached the audio output: (frames, zero crossings per second of output). */
    private fun output(): Pair<Int, Double> {
        // Copied under the lock, so the listener can go on appending while this is parsed.
        val pcm = synchronized(written) { written.toByteArray() }
        // Little-endian 16-bit samples; an odd trailing byte is dropped by the division.
        val s = ShortArray(pcm.size / 2).also { ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
        // Counts rising crossings from negative to non-negative, one per cycle of a clean tone.
        val crossings = (1 until s.size).count { s[it - 1] < 0 && s[it] >= 0 }
        // Divides by the output's length in seconds at 44_100 frames/s: for example 880 crossings
        // over 88_200 frames give 440 Hz.
        return s.size to crossings / (s.size / 44_100.0)
    }

    /**
     * The command's own extras stay empty; parameters such as semitones travel in args.
     */
    private fun command(c: MediaBrowser, action: String, args: Bundle = Bundle.EMPTY) =
        await(c.sendCustomCommand(SessionCommand(action, Bundle.EMPTY), args))

    @Test
    fun playsASongWithItsStoredPitchAndSpeedAndCountsThePlay() {
        // Pitch +12 doubles the frequency and speed 200 halves the duration, so 2 s of input
        // should give about 1 s of output at 880 Hz.
        val c = browser()
        c.setMediaItem(song("a", pitch = 12, speed = 200, seconds = 2).toMediaItem(app))
        c.prepare()
        c.play()
        // The play has run to its end before the output is measured.
        until { c.playbackState == Player.STATE_ENDED }
        val (frames, hz) = output()
        // 2 s × 44_100 / 2 = 44_100 frames, with 2_000 frames of slack.
        assertEquals(44_100.0, frames.toDouble(), 2_000.0) // two seconds at tempo 2
        assertEquals(880.0, hz, 20.0) // an octave up
        // The play count is written asynchronously, so it is polled rather than asserted at once.
        until { runBlocking { repo.getSong("a")!!.playCount } == 1 }
        c.release()
    }

    @Test
    fun pitchAndSpeedChangeLive() {
        val c = browser()
        c.setMediaItem(song("a", seconds = 2).toMediaItem(app))
        c.prepare()
        c.play()
        until { c.playbackState == Player.STATE_ENDED }
        // Rounds to the nearest 10 Hz, for example 441.3 to 440.0; at normal speed the frame count
        // must be exactly 88_200.
        assertEquals(88_200 to 440.0, output().let { it.first to Math.round(it.second / 10) * 10.0 })
        // Cleared so the second measurement counts only the replay.
        synchronized(written) { written.reset() }
        command(c, PlaybackService.COMMAND_SET_PITCH, bundleOf(PlaybackService.EXTRA_SEMITONES to 12))
        c.setPlaybackSpeed(2f)
        c.seekTo(0)
        // Waits to leave ENDED first; otherwise the next wait would pass at once on the old ENDED
        // state.
        until { c.playbackState != Player.STATE_ENDED }
        until { c.playbackState == Player.STATE_ENDED }
        val (frames, hz) = output()
        // The replay at speed 2 should again give about 44_100 frames and 880 Hz.
        assertEquals(44_100.0, frames.toDouble(), 2_000.0)
        assertEquals(880.0, hz, 20.0)
        c.release()
    }

    @Test
    fun pitchButtonsClampPersistAndRewriteTheItem() {
        val c = browser()
        // Song a starts at +11, one step below +12, which this test treats as the upper limit;
        // song b is stored at -3.
        c.setMediaItems(listOf(song("a", pitch = 11).toMediaItem(app), song("b", pitch = -3).toMediaItem(app)))
        c.prepare()
        until { c.playbackState == Player.STATE_READY }
        command(c, PlaybackService.COMMAND_PITCH_UP)
        // The artist line carries the pitch after two spaces and a bullet, so the text must match
        // exactly.
        until { c.mediaMetadata.artist == "Artist a  •  Pitch +12" }
        until { runBlocking { repo.getSong("a")!!.pitchSemitones } == 12 }
        // At +12 both buttons show the value, and Pitch up is disabled.
        assertEquals(listOf("Pitch down (+12)" to true, "Pitch up (+12)" to false), c.customLayout.map { it.displayName.toString() to it.isEnabled })
        // A second step up stays at 12, checked through the metadata extras.
        command(c, PlaybackService.COMMAND_PITCH_UP)
        // Read without polling: command() has already waited for the command's result.
        assertEquals(12, c.mediaMetadata.extras!!.getInt(PlaybackService.EXTRA_SEMITONES))
        command(c, PlaybackService.COMMAND_PITCH_DOWN)
        until { c.mediaMetadata.artist == "Artist a  •  Pitch +11" }
        // The buttons follow the next song's stored pitch.
        c.seekToNextMediaItem()
        // Polled because the layout changes only after the item switch.
        until { c.customLayout.firstOrNull()?.displayName == "Pitch down (-3)" }
        c.release()
    }

    @Test
    fun pausesAtTheEndOfEachItemInPerformanceMode() {
        val c = browser()
        // Set before the items are added, so it applies from the first item.
        command(c, PlaybackService.COMMAND_SET_PAUSE_AT_END, bundleOf(PlaybackService.EXTRA_PAUSE_AT_END to true))
        c.setMediaItems(listOf(song("a").toMediaItem(app), song("b").toMediaItem(app)))
        c.prepare()
        c.play()
        // Waits until playback pauses by itself.
        until { !c.playWhenReady }
        // Still on index 0 and READY rather than ENDED means it paused at the end of the first
        // song instead of moving on to the second.
        assertEquals(0 to Player.STATE_READY, c.currentMediaItemIndex to c.playbackState) // at the end of the first, not on to the second
        c.release()
    }

    @Test
    fun metronomeSavesTheDefaultsWithNoSongAndTheSongsOwnSettingsWhileItPlays() {
        // Song a stores its own metronome settings, 150 BPM in 6/8.
        val a = song("a")
        // These are the values the metronome should load once song a is the current item.
        runBlocking { repo.updateMetronome("a", 150, "6/8") }
        val metronome = MetronomeViewModel(app)
        val c = browser()
        // With no item loaded, setBpm and setTimeSignature go to AppPreferences.
        metronome.setBpm(90)
        metronome.setTimeSignature(TimeSignature.THREE_FOUR)
        // The writes are debounced on the main looper, so they are polled.
        until { AppPreferences.metronomeBpm.value == 90 && AppPreferences.metronomeTimeSignature.value == "3/4" }
        // Loading song a should make the metronome take the song's own 150 and 6/8.
        c.setMediaItem(a.toMediaItem(app))
        // Polled until the metronome state shows the song's values.
        until { metronome.state.value.let { it.bpm == 150 && it.timeSignature == TimeSignature.SIX_EIGHT } }
        // While the song is loaded, the change should go to the song, not to the defaults.
        metronome.setBpm(100)
        // Polled until the song in the repository shows the new value.
        until { runBlocking { repo.getSong("a")!!.metronomeBpm } == 100 }
        // The default stays at 90, since the change went to the song.
        assertEquals(90, AppPreferences.metronomeBpm.value)
        c.release()
    }

    @Test
    fun browseTreeForTrustedCallersOnly() {
        // Song a gets the tag rock and b none, so the root lists one tag folder.
        song("a", tag = "rock")
        song("b")
        val b = browser()
        fun children(parent: String, who: MediaBrowser = b) =
            await(who.getChildren(parent, 0, 100, null)).value!!.map { it.mediaId }
        // The library root must be the service's ROOT_ID.
        val root = await(b.getLibraryRoot(null)).value!!.mediaId
        assertEquals(PlaybackService.ROOT_ID, root)
        // Root children in order: the all-songs folder, then one folder per tag.
        assertEquals(listOf("pp_all", "pp_tag:rock"), children(root))
        assertEquals(listOf("a"), children("pp_tag:rock"))
        // Compared as a set, so the order within the folder is not tested.
        assertEquals(setOf("a", "b"), children("pp_all").toSet())
        assertEquals("Song b", await(b.getItem("b")).value!!.mediaMetadata.title)
        // search must finish before getSearchResult; "SONG B" matching "Song b" shows the match
        // ignores case.
        await(b.search("SONG B", null))
        assertEquals(listOf("b"), await(b.getSearchResult("SONG B", 0, 100, null)).value!!.map { it.mediaId })
        // A tap on a song (an id alone) queues the folder browsed last.
        b.setMediaItem(MediaItem.Builder().setMediaId("b").build())
        // The last folder listed was pp_all with two songs, so the queue becomes both, with b
        // current.
        until { b.mediaItemCount == 2 }
        assertEquals("b", b.currentMediaItem!!.mediaId)

        // Same service, but the session sees the caller as another package.
        val stranger = browser("org.untrusted.browser")
        // The untrusted caller connects but gets an empty list instead of an error.
        assertEquals(emptyList<String>(), children(root, stranger))
        await(stranger.search("Song", null))
        // Search also completes for it with an empty result rather than failing.
        assertEquals(emptyList<String>(), await(stranger.getSearchResult("Song", 0, 100, null)).value!!.map { it.mediaId })
        // Both controllers are released before close() destroys the service.
        b.release()
        stranger.release()
    }
}
