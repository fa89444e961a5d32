/*
 * Exercises LyricsViewModel against the replacement server's Genius service. The cases are a
 * search whose hit is fetched and saved onto a stored song, a fetch whose result arrives after the
 * selection has been cleared, and a search the server refuses. TestWork.await polls the model's
 * state until a value appears, so each step waits for the model's background work before the next
 * one.
 */
package com.evrario.pitchplay.ui.lyrics

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.evrario.pitchplay.PitchPlayApp
import com.evrario.pitchplay.TestWork
import com.evrario.pitchplay.AppProcessStart
import com.evrario.pitchplay.data.db.Song
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.ReplacementServer

@RunWith(RobolectricTestRunner::class)
@Config(application = PitchPlayApp::class, shadows = [AppProcessStart::class])
class LyricsViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<PitchPlayApp>()
    private val work = TestWork(app)
    private val server = ReplacementServer.start()

    @Test
    fun searchesGeniusFetchesAHitsLyricsAndSavesThemAsGenius() = runBlocking {
        // Registers an accepted token with the Genius stub; the last test leaves it out to get a
        // refusal.
        server.genius.addToken("YOUR_GENIUS_ACCESS_TOKEN")
        // Adds two songs, so the search has to pick Blue Hour by Mira Sol from among them.
        server.genius.addSong("Red Sky", "Other Band", "Red")
        // The page text wraps the two lines in a heading, a section tag, a blank line and a
        // trailing counter, all of which are dropped before saving.
        server.genius.addSong("Blue Hour", "Mira Sol", "Blue Hour Lyrics\n[Verse 1]\nFirst line\nSecond line\n\n12Embed")
        // The song is stored first, so saveLyrics has a song with this id to write to.
        app.songRepository.upsert(Song(id = "aBcDeFgHi_0", url = "u", title = "Blue Hour", artist = "Mira Sol", durationSec = 1, audioPath = "", addedAt = 1))
        val model = LyricsViewModel(app)

        model.onQueryChanged("blue hour mira")
        val hit = work.await { model.state.value.results.firstOrNull() }
        assertEquals("Blue Hour" to "Mira Sol", hit.title to hit.artist)
        model.selectHit(hit)
        // Waits for non-empty edited lyrics, which means the hit's lyrics have been fetched into
        // the editor.
        work.await { model.state.value.editedLyrics.ifEmpty { null } }
        assertTrue(model.saveLyrics("aBcDeFgHi_0"))

        val song = app.songRepository.getSong("aBcDeFgHi_0")!!
        // Only the two lyric lines survive, and the source is recorded as genius.
        assertEquals("First line\nSecond line" to "genius", song.lyrics to song.lyricsSource)
    }

    @Test
    fun lyricsThatArriveAfterTheSelectionWasClearedAreDropped() {
        server.genius.addToken("YOUR_GENIUS_ACCESS_TOKEN")
        server.genius.addSong("Blue Hour", "Mira Sol", "First line")
        val model = LyricsViewModel(app)
        model.onQueryChanged("blue hour")
        val hit = work.await { model.state.value.results.firstOrNull() }
        model.selectHit(hit)
        // The fetch has finished and its result waits on the main looper when the user goes back.
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 10_000
        // Spins until the main looper has a queued task, the finished fetch's result, or until 10
        // s have passed.
        while (looper.isIdle && System.currentTimeMillis() < deadline) Thread.sleep(10)
        model.clearSelection()
        // Runs the queued result only after clearSelection, and that result must be discarded.
        looper.idle()
        assertEquals(null to "", model.state.value.selectedHit to model.state.value.editedLyrics)
    }

    @Test
    fun aSearchTheServerRefusesShowsItsError() {
        val model = LyricsViewModel(app)
        // No token is registered here, so the server refuses the search with a 401 and the error
        // message must contain that code.
        model.onQueryChanged("blue hour")
        val error = work.await { model.state.value.errorMessage }
        assertTrue(error, error.contains("401"))
    }
}
