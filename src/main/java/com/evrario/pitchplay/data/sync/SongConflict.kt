package com.evrario.pitchplay.data.sync

/** Two-sided snapshot of a song whose local and peer copies differ. */
data class SongConflict(
    val songId: String,
    val songTitle: String,
    val localTitle: String,
    val peerTitle: String,
    val localArtist: String?,
    val peerArtist: String?,
    val localPitch: Int,
    val peerPitch: Int,
    val localSpeed: Int = 100,
    val peerSpeed: Int = 100,
    val localLyricsPreview: String,
    val peerLyricsPreview: String,
    val localTags: List<String>,
    val peerTags: List<String>,
    val fields: ConflictFields
)
