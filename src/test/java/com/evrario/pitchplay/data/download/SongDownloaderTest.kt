/*
 * Calls SongDownloader directly, without WorkManager, against the replacement server after
 * YoutubeDL and FFmpeg are initialized. publish lets the audio and video formats each refuse
 * chosen clients. The test checks the returned song's metadata and file bytes, then how
 * ProfileRegistry ranks the profiles after one of them was refused.
 */
package com.evrario.pitchplay.data.download

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.ReplacementServer
import stubs.server.YouTubeHosts

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SongDownloaderTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = ReplacementServer.start()
    private val audio = Random.nextBytes(200_000)
    private val video = Random.nextBytes(300_000)

    @Before
    fun setUp() {
        // Both libraries are initialized for every test, before any download is attempted.
        YoutubeDL.getInstance().init(context)
        FFmpeg.getInstance().init(context)
    }

    private fun publish(videoRefusedTo: Set<String>, audioRefusedTo: Set<String> = emptySet()) = server.youtube.addVideo(
        YouTubeHosts.Video(
            "aBcDeFgHi_0", "Blue Hour (Official Video)", "Mira Sol", 213.7,
            listOf(
                YouTubeHosts.Format(140, "audio/mp4", audio, refusedClients = audioRefusedTo),
                YouTubeHosts.Format(136, "video/mp4", video, height = 720, refusedClients = videoRefusedTo),
            ),
        ),
    )

    @Test
    fun refusedClientFallsThroughToTheNextProfileAndIsRankedDown() = runBlocking {
        // Only the audio is refused, and only to mweb, so the download must succeed through
        // another profile.
        publish(videoRefusedTo = emptySet(), audioRefusedTo = setOf("mweb"))
        val song = SongDownloader(context).download("https://youtu.be/aBcDeFgHi_0")

        // No track is published here, and the returned title is the full video title.
        assertEquals("aBcDeFgHi_0" to "Blue Hour (Official Video)", song.id to song.title)
        // A published duration of 213.7 comes back as 213.
        assertEquals("Mira Sol" to 213, song.artist to song.durationSec)
        assertArrayEquals(audio, File(song.audioPath).readBytes())
        assertArrayEquals(video, File(song.videoPath!!).readBytes())
        val ranked = ProfileRegistry.getRankedSnapshots(context)
        assertEquals("web", ranked.first().profile.id)
        // The two mweb profiles are expected in the last two places in either order, so the ids
        // are sorted before comparing.
        assertEquals(listOf("mweb", "mweb_skip_webpage"), ranked.takeLast(2).map { it.profile.id }.sorted())
    }
}
