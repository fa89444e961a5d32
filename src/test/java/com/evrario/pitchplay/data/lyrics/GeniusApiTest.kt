package com.evrario.pitchplay.data.lyrics

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.ReplacementServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GeniusApiTest {
    private val server = ReplacementServer.start()

    @Before
    fun songs() {
        server.genius.addSong("Blue Hour", "Mira Sol", "[Verse 1]\nFirst line\nSecond line\n\n[Chorus]\nBlue hour again")
        server.genius.addSong("Red Sky", "Other Band", "Red")
    }

    @Test
    fun searchNeedsAKnownBearerToken() = runBlocking {
        try {
            GeniusApi().search("blue hour")
            fail("search without a known token must fail")
        } catch (e: java.io.IOException) {
            assertTrue(e.message, e.message!!.contains("401"))
        }
    }

    @Test
    fun searchFindsAHitAndItsPageGivesCleanLyrics() = runBlocking {
        // The token the code sends is its placeholder; the server is told to accept it.
        server.genius.addToken("YOUR_GENIUS_ACCESS_TOKEN")
        val hit = GeniusApi().search("mira sol blue").first()
        assertEquals("Blue Hour" to "Mira Sol", hit.title to hit.artist)
        assertEquals("First line\nSecond line\n\nBlue hour again\n", GeniusApi().fetchLyrics(hit))
    }
}
