package com.evrario.pitchplay.data.sync

/** A per-song resolution. */
data class SyncDecision(
    val songId: String,
    val metaChoice: SyncChoice = SyncChoice.KEEP_LOCAL,
    val pitchChoice: SyncChoice = SyncChoice.KEEP_LOCAL,
    val lyricsChoice: SyncChoice = SyncChoice.KEEP_LOCAL,
    val tagsChoice: SyncChoice = SyncChoice.MERGE_UNION,
    val jumpPointsChoice: SyncChoice = SyncChoice.KEEP_LOCAL,
)
