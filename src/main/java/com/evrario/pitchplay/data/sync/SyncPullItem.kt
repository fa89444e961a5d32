package com.evrario.pitchplay.data.sync

/**
 * One song to fetch from the peer; video requests default off.
 */
data class SyncPullItem(
    val songId: String,
    val requestAudio: Boolean,
    val requestVideo: Boolean = false,
)
