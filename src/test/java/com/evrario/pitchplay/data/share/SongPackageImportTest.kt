/*
 * Imports a song package file through the real application and follows it to the finished
 * download. The replacement server holds a video with an audio and a video format. The importer
 * reads the package, returns Success with the title, and queues a DownloadWorker job. The test
 * runs that job and checks that the stored audio matches the served bytes and that pitch, manual
 * lyrics and tags come from the package.
 */
package com.evrario.pitchplay.data.share

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import com.evrario.pitchplay.AppProcessStart
import com.evrario.pitchplay.PitchPlayApp
import com.evrario.pitchplay.TestWork
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import com.evrario.pitchplay.data.download.DownloadWorker
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.ReplacementServer
import stubs.server.YouTubeHosts

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppProcessStart::class])
class SongPackageImportTest {
    private val app = ApplicationProvider.getApplicationContext<PitchPlayApp>()
    private val work = TestWork(app)
    private val server = ReplacementServer.start()

    @After fun close() = PitchPlayDatabase.closeAndClear()

    @Test
    fun importedPackageIsDownloadedWithItsPitchTagsAndManualLyrics() = runBlocking {
        // Random bytes, so a match can only come from the served file.
        val audio = Random.nextBytes(100_000)
        server.youtube.addVideo(YouTubeHosts.Video("aBcDeFgHi_0", "Blue Hour", "Mira Sol", 213.0,
            listOf(YouTubeHosts.Format(140, "audio/mp4", audio), YouTubeHosts.Format(136, "video/mp4", audio, height = 720))))
        // The tags include a blank and a capitalised name to show how the import cleans them.
        val file = File(app.cacheDir, "Blue Hour.pitchplay.text").apply {
            writeText("""{"format_version":1,"song":{"id":"aBcDeFgHi_0","title":"Blue Hour","artist":"Mira Sol",
                "pitch_semitones":-3,"tags":["Rock"," ","live"]},"lyrics":{"text":"la la"},
                "sources":{"youtube_url":"https://youtu.be/aBcDeFgHi_0","lyrics_source":"manual"}}""")
        }

        assertEquals(ImportResult.Success("Blue Hour"),
            SongPackageImporter(app, app.songRepository, work.manager).import(Uri.fromFile(file)))

        // Exactly one download job is queued under the worker's tag, and running it through
        // TestWork must succeed.
        val queued = work.manager.getWorkInfosByTag(DownloadWorker.WORK_TAG).get().single()
        assertEquals(WorkInfo.State.SUCCEEDED, work.run(queued.id).state)
        val song = app.songRepository.getSong("aBcDeFgHi_0")!!
        assertArrayEquals(audio, File(song.audioPath).readBytes())
        assertEquals(listOf(-3, "la la", "manual"), listOf(song.pitchSemitones, song.lyrics, song.lyricsSource))
        // The blank tag is dropped and Rock is lowercased; sorting leaves the map's order out of
        // the check.
        assertEquals(listOf("live", "rock"), app.songRepository.getAllSongTagsMap()[song.id]!!.sorted())
    }
}
