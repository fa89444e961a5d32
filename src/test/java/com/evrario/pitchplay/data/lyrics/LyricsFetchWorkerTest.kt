/*
 * Checks LyricsFetchWorker against the replacement server's lyrics service. fetch first stores the
 * song through PitchPlayApp's songRepository and then runs the worker with song_id, title and
 * artist as input. The tests read the stored song back to see which lyrics and source were kept.
 */
package com.evrario.pitchplay.data.lyrics

import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.evrario.pitchplay.PitchPlayApp
import com.evrario.pitchplay.AppProcessStart
import com.evrario.pitchplay.data.db.Song
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.ReplacementServer

@RunWith(RobolectricTestRunner::class)
@Config(application = PitchPlayApp::class, shadows = [AppProcessStart::class])
class LyricsFetchWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<PitchPlayApp>()
    private val server = ReplacementServer.start()

    /**
     * The song is upserted first so the worker has a stored row whose lyrics it can keep or
     * replace.
     */
    private suspend fun fetch(song: Song): ListenableWorker.Result {
        app.songRepository.upsert(song)
        return TestListenableWorkerBuilder<LyricsFetchWorker>(app)
            .setInputData(workDataOf("song_id" to song.id, "title" to song.title, "artist" to song.artist))
            .build()
            .doWork()
    }

    @Test
    fun fetchesTheFirstHitsLyricsButLeavesManualLyricsAlone() = runBlocking {
        server.genius.addToken("YOUR_GENIUS_ACCESS_TOKEN")
        server.genius.addSong("Blue Hour", "Mira Sol", "First line\nSecond line")
        val song = Song(id = "aBcDeFgHi_0", url = "u", title = "Blue Hour", artist = "Mira Sol", durationSec = 1, audioPath = "", addedAt = 1)

        // Lyrics with source "manual" are left as they are, although the service has lyrics for
        // this song.
        assertEquals(ListenableWorker.Result.success(), fetch(song.copy(lyrics = "Mine", lyricsSource = "manual")))
        assertEquals("Mine" to "manual", app.songRepository.getSong(song.id)!!.let { it.lyrics to it.lyricsSource })

        assertEquals(ListenableWorker.Result.success(), fetch(song))
        // Fetched text is stored with a trailing newline and the source "genius".
        assertEquals("First line\nSecond line\n" to "genius", app.songRepository.getSong(song.id)!!.let { it.lyrics to it.lyricsSource })
    }

    @Test
    fun aFailedFetchIsRetriedOnceThenFails() = runBlocking {
        // No token or song is registered on the server in this test, so the fetch fails. It is
        // retried at attempt 0 and fails at attempt 1.
        val worker = TestListenableWorkerBuilder<LyricsFetchWorker>(app)
            .setInputData(workDataOf("song_id" to "x", "title" to "Blue Hour"))
        assertEquals(ListenableWorker.Result.retry(), worker.setRunAttemptCount(0).build().doWork())
        assertEquals(ListenableWorker.Result.failure(), worker.setRunAttemptCount(1).build().doWork())
    }
}
