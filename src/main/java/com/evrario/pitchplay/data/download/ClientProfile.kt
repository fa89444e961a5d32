package com.evrario.pitchplay.data.download

/** One yt-dlp extractor-client attempt. */
data class ClientProfile(
    val id: String,
    val displayName: String,
    val playerClient: String,
    val userAgent: String? = null,
    val extraExtractorArgs: List<String> = emptyList(),
    val extraHttpHeaders: Map<String, String> = emptyMap(),
)
