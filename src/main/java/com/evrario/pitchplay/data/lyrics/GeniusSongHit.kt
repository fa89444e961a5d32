/*
 * Immutable song search result; fetchLyrics scrapes lyrics from its url.
 */
package com.evrario.pitchplay.data.lyrics

data class GeniusSongHit(
    val id: String,
    val title: String,
    val artist: String,
    val url: String,
)
