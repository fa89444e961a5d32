/*
 * Checks how the visit tracker turns a stream of player events into recorded plays. A transition
 * to a song opens a visit, and the first playing event of that visit yields the song id once.
 * Later pauses and resumes within it yield nothing, while a repeated transition to the same song
 * opens a new visit.
 */
package com.evrario.pitchplay.data.playback

import com.evrario.pitchplay.data.repo.Library
import com.evrario.pitchplay.data.repo.downloaded
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlaybackVisitTrackerTest {
    private val lib = Library()

    @After fun close() = lib.close()

    @Test
    fun aVisitCountsOnePlayPausesDoNotAndARepeatStartsANewVisit() = runBlocking {
        lib.repo.mergeDownloadedMedia(downloaded("a"))
        val visits = PlaybackVisitTracker()
        // As PlaybackService's listener does: each player event asks the tracker, a yielded id is recorded.
        suspend fun event(id: String?, playing: Boolean, at: Long) {
            visits.playing(id, playing)?.let { lib.repo.recordPlayback(it, at) }
        }
        visits.transition("a")
        // A non-playing event before playback starts yields nothing.
        event("a", false, 1_000) // buffering
        event("a", true, 2_000)
        event("a", false, 3_000) // paused
        event("a", true, 4_000) // resumed: the same visit
        // Only the playing event at 2 000 was recorded, so the count is 1 and the time 2 000.
        assertEquals(1 to 2_000L, lib.repo.getSong("a")!!.let { it.playCount to it.lastPlayedAt })
        // repeated = true lets the same id start a fresh visit, so the next playing event counts
        // again: 2 plays, the last at 5 000.
        visits.transition("a", repeated = true)
        event("a", true, 5_000)
        assertEquals(2 to 5_000L, lib.repo.getSong("a")!!.let { it.playCount to it.lastPlayedAt })
    }
}
