/*
 * Tests adding songs by URL end to end against the replacement server. publish registers one video
 * with an audio format and a 720p video format, either of which can be refused to chosen clients.
 * download() lets the dashboard (or a given action) queue the request, finds the single unfinished
 * work tagged with the URL, and runs it to its end through TestWork. Each test then checks the
 * WorkInfo state and output keys such as song_id, final_result, final_technique_id and error, then
 * the stored song row and the exact bytes on disk.
 */
package com.evrario.pitchplay.data.download

import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import com.evrario.pitchplay.AppProcessStart
import com.evrario.pitchplay.PhoneRule
import com.evrario.pitchplay.PitchPlayApp
import com.evrario.pitchplay.TestWork
import com.evrario.pitchplay.ui.dashboard.DashboardViewModel
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.ReplacementServer
import stubs.server.YouTubeHosts

/** Adding songs by URL: the dashboard's download request -> DownloadWorker -> SongDownloader -> the library. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PitchPlayApp::class, shadows = [AppProcessStart::class])
class DownloadWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<PitchPlayApp>()
    private val work = TestWork(app)
    /**
     * Each test instance starts its own server; until publish is called, it serves nothing for the
     * video id.
     */
    private val server = ReplacementServer.start()
    private val url = "https://www.youtube.com/watch?v=aBcDeFgHi_0"

    /**
     * The redownload test calls this a second time for the same id and expects the newly published
     * audio on disk afterwards.
     */
    private fun publish(audio: ByteArray, video: ByteArray, videoRefusedTo: Set<String> = emptySet()) = server.youtube.addVideo(
        YouTubeHosts.Video(
            "aBcDeFgHi_0", "Blue Hour (Official Video)", "Mira Sol", 213.7,
            listOf(
                YouTubeHosts.Format(140, "audio/mp4", audio),
                YouTubeHosts.Format(136, "video/mp4", video, height = 720, refusedClients = videoRefusedTo),
            ),
            track = "Blue Hour",
        ),
    )

    // The dashboard's view model connects to PlaybackService, which the phone binds.
    @get:Rule val phone = PhoneRule()
    /**
     * Lazy, so the view model is first built inside a test method, after JUnit has applied the
     * phone rule.
     */
    private val dashboard by lazy { DashboardViewModel(app) }

    /** The dashboard queues [url] (or [queue] queues it again); the request runs to its end. */
    private fun download(url: String, queue: () -> Unit = { dashboard.enqueueDownload(url) }): WorkInfo {
        queue()
        // Finished requests for the same URL are skipped, so a retry or redownload resolves to its
        // own new request rather than an earlier one.
        return work.run(work.await { work.manager.getWorkInfosByTag("pp_url=$url").get().singleOrNull { !it.state.isFinished }?.id })
    }

    @Test
    fun addsASongByItsUrlWithItsAudioAndVideo() = runBlocking {
        // Random content makes the byte comparisons at 156 and 157 prove the files came from this
        // video.
        val audio = Random.nextBytes(150_000)
        val video = Random.nextBytes(250_000)
        publish(audio, video)

        val info = download(url)

        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        // mweb is the technique reported as the one that completed the download.
        assertEquals(listOf("aBcDeFgHi_0", "complete", "mweb"), listOf("song_id", "final_result", "final_technique_id").map { info.outputData.getString(it) })
        val song = app.songRepository.getSong("aBcDeFgHi_0")!!
        // The stored title is the published track, Blue Hour, not the video title. The duration
        // 213.7 is stored as 213.
        assertEquals(listOf("Blue Hour", "Mira Sol", "213", url), listOf(song.title, song.artist, song.durationSec.toString(), song.url))
        assertArrayEquals(audio, File(song.audioPath).readBytes())
        assertArrayEquals(video, File(song.videoPath!!).readBytes())
    }

    @Test
    fun aLinkThatIsNotAVideoFailsWithItsMessage() {
        val link = "https://www.youtube.com/playlist?list=PL0123456789"
        val info = download(link)

        assertEquals(WorkInfo.State.FAILED, info.state)
        assertEquals("Could not extract YouTube video id from: $link" to "failed", info.outputData.getString("error") to info.outputData.getString("final_result"))
    }

    @Test
    fun aFailedDownloadIsRetriedAndARedownloadKeepsTheSongsEdits() = runBlocking {
        // The failed row is the dashboard's to retry.
        val rows = CoroutineScope(Dispatchers.Main).launch { dashboard.downloads.collect {} }
        // Nothing is published yet, so every profile fails and the error reports 12 tried.
        assertEquals("Tried 12 YouTube client profiles, but all failed", download(url).outputData.getString("error"))
        val failed = work.await { dashboard.downloads.value.singleOrNull { it.state == WorkInfo.State.FAILED } }
        publish(Random.nextBytes(1000), Random.nextBytes(1000))
        // The retry queues the same URL again, and download waits for that new request.
        assertEquals(WorkInfo.State.SUCCEEDED, download(url) { dashboard.retryDownload(failed) }.state)
        rows.cancel()
        app.songRepository.updatePitch("aBcDeFgHi_0", -2)
        app.songRepository.addTagToSong("aBcDeFgHi_0", "live")

        val newAudio = Random.nextBytes(2000)
        publish(newAudio, Random.nextBytes(1000))
        // The redownload starts from the stored song, which by now carries the pitch and tag edits
        // made at 178 and 179.
        assertEquals(WorkInfo.State.SUCCEEDED, download(url) { dashboard.redownloadSong(runBlocking { app.songRepository.getSong("aBcDeFgHi_0")!! }) }.state)

        val song = app.songRepository.getAllSongs().single()
        assertEquals(-2, song.pitchSemitones)
        assertEquals(listOf("live"), app.songRepository.getAllSongTagsMap()[song.id])
        // The edits survive while the audio file is replaced with the new bytes.
        assertArrayEquals(newAudio, File(song.audioPath).readBytes())
    }

    @Test
    fun videoRefusedToEveryClientKeepsTheAudioOnlySong() = runBlocking {
        val audio = Random.nextBytes(1000)
        // The video is refused to the player client of every default profile, while the audio is
        // not.
        publish(audio, Random.nextBytes(1000), videoRefusedTo = ClientProfiles.defaults.map { it.playerClient }.toSet())

        assertEquals("partial_fallback", download(url).outputData.getString("final_result"))

        val song = app.songRepository.getSong("aBcDeFgHi_0")!!
        assertArrayEquals(audio, File(song.audioPath).readBytes())
        assertNull(song.videoPath)
    }
}
