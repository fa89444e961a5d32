/*
 * Source links for a packaged song; lyrics_source "manual" marks included lyrics.
 */
package com.evrario.pitchplay.data.share

data class SourcesData(
    val youtube_url: String,
    val source_type: String = "youtube",
    val lyrics_url: String? = null,
    val lyrics_source: String? = null,
)
