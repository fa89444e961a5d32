/*
 * Checks that finishRestore queues download and lyrics-fetch work according to the two restore
 * preferences. It uses the real PitchPlayApp with its process start shadowed, TestWork's
 * WorkManager, and the replacement server serving the YouTube and Genius hosts. With both
 * preferences off nothing is queued. With both on, every restored song is downloaded again and
 * lyrics are fetched only for the song that has none.
 */
package com.evrario.pitchplay.data.backup

import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import com.evrario.pitchplay.AppProcessStart
import com.evrario.pitchplay.PitchPlayApp
import com.evrario.pitchplay.TestWork
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import com.evrario.pitchplay.data.download.DownloadWorker
import com.evrario.pitchplay.data.lyrics.LyricsFetchWorker
import com.evrario.pitchplay.data.prefs.AppPreferences
import com.evrario.pitchplay.data.repo.downloaded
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
class RestoreWorkTest {
    private val app = ApplicationProvider.getApplicationContext<PitchPlayApp>()
    private val work = TestWork(app)
    private val server = ReplacementServer.start()
    private val repo = app.songRepository
    private val backups = BackupManager(app, repo, work.manager)

    @After fun close() = PitchPlayDatabase.closeAndClear()

    /**
     * Blocks on the future to get every work item with the tag, in any state.
     */
    private fun queued(tag: String) = work.manager.getWorkInfosByTag(tag).get()

    @Test
    fun restoreQueuesDownloadsAndLyricsAsThePreferencesSay() = runBlocking {
        // Random bytes are served as format 140 for both videos; the downloaded file is compared
        // with them below.
        val audio = Random.nextBytes(100_000)
        for ((id, title) in listOf("aBcDeFgHi_0" to "Blue Hour", "jKlMnOpQr_1" to "Red Sky")) {
            server.youtube.addVideo(YouTubeHosts.Video(id, title, "Mira Sol", 200.0, listOf(YouTubeHosts.Format(140, "audio/mp4", audio))))
        }
        server.genius.addToken("YOUR_GENIUS_ACCESS_TOKEN")
        server.genius.addSong("Red Sky", "Mira Sol", "Red sky at night")
        repo.mergeDownloadedMedia(downloaded("aBcDeFgHi_0", title = "Blue Hour"))
        repo.mergeDownloadedMedia(downloaded("jKlMnOpQr_1", title = "Red Sky"))
        repo.updateLyrics("aBcDeFgHi_0", "la la", "manual")
        repo.addTagToSong("jKlMnOpQr_1", "rock")
        repo.updatePitch("jKlMnOpQr_1", 2)
        // The preview is built from the library's own backup JSON, and both finishRestore calls
        // reuse it.
        val preview = backups.prepareRestoreFromJson(backups.buildBackupJson())

        AppPreferences.setRestoreAutoYoutube(app, false)
        AppPreferences.setRestoreAutoGenius(app, false)
        backups.finishRestore(preview)
        // With both preferences off, neither tag has any work queued.
        assertEquals(0, queued(DownloadWorker.WORK_TAG).size + queued(LyricsFetchWorker.WORK_TAG).size)

        AppPreferences.setRestoreAutoYoutube(app, true)
        AppPreferences.setRestoreAutoGenius(app, true)
        backups.finishRestore(preview)
        // Both songs are downloaded again; only the one without lyrics has them fetched.
        val all = work.await { (queued(DownloadWorker.WORK_TAG) + queued(LyricsFetchWorker.WORK_TAG)).takeIf { it.all { w -> w.state.isFinished } } }
        // Three items: two downloads and one lyrics fetch.
        assertEquals(List(3) { WorkInfo.State.SUCCEEDED }, all.map { it.state })
        assertEquals(2, queued(DownloadWorker.WORK_TAG).size)
        val (blue, red) = listOf(repo.getSong("aBcDeFgHi_0")!!, repo.getSong("jKlMnOpQr_1")!!)
        assertArrayEquals(audio, File(red.audioPath).readBytes())
        // Blue keeps its manual lyrics. Red gets the Genius text with a trailing newline and keeps
        // its pitch of 2.
        assertEquals(listOf("la la", "manual", "Red sky at night\n", "genius", 2),
            listOf(blue.lyrics, blue.lyricsSource, red.lyrics, red.lyricsSource, red.pitchSemitones))
        assertEquals(mapOf(red.id to listOf("rock")), repo.getAllSongTagsMap())
    }
}
