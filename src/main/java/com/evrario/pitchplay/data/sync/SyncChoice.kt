package com.evrario.pitchplay.data.sync

/** Choice for resolving a single conflict. */
enum class SyncChoice {
    KEEP_LOCAL,
    KEEP_PEER,
    MERGE_UNION
}
