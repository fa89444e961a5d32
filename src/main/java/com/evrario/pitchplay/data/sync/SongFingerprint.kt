package com.evrario.pitchplay.data.sync

/**
 * Per-facet hashes for a single song, plus flags for whether its audio and video
 * files are present.
 */
data class SongFingerprint(
    val songId: String,
    val metaHash: String,
    val pitchHash: String,
    val lyricsHash: String,
    val tagsHash: String,
    val hasAudioFile: Boolean,
    val hasVideoFile: Boolean = false,
    val jumpPointsHash: String = ""
)
