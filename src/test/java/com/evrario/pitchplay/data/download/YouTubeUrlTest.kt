/*
 * Checks that extractId returns the id for the watch, short-link, shorts, embed and live forms on
 * YouTube hosts. The accepted inputs include ones without a scheme, with extra parameters or with
 * surrounding spaces. It returns null for playlists, channels, wrong-length ids, other hosts,
 * non-http schemes and non-URLs.
 */
package com.evrario.pitchplay.data.download

import org.junit.Assert.assertEquals
import org.junit.Test

class YouTubeUrlTest {
    @Test
    fun videoLinksGiveTheElevenCharacterIdAndOthersNone() {
        // Eleven characters. The rejected tooShort id has eight.
        val id = "aBcDeFgHi_0"
        listOf(
            "https://www.youtube.com/watch?v=$id",
            "https://m.youtube.com/watch?feature=share&v=$id&t=30",
            "https://music.youtube.com/watch?v=$id&list=RD",
            "youtube.com/watch?v=$id",
            "https://youtu.be/$id?si=abc",
            "https://www.youtube.com/shorts/$id",
            "https://www.youtube.com/embed/$id",
            " https://www.youtube.com/live/$id ",
        ).forEach { assertEquals(it, id, YouTubeUrl.extractId(it)) }
        // Each assertion passes the input as its message, so a failure names the link that broke.
        listOf(
            "https://www.youtube.com/playlist?list=PL0123456789",
            "https://www.youtube.com/@mirasol",
            "https://www.youtube.com/watch?v=tooShort",
            "https://example.com/watch?v=$id",
            "ftp://youtu.be/$id",
            "not a url",
        ).forEach { assertEquals(it, null, YouTubeUrl.extractId(it)) }
    }
}
