package com.evrario.pitchplay.data.sync

/**
 * One song to send to the peer; video sending defaults off.
 */
data class SyncPushItem(
    val songId: String,
    val sendAudio: Boolean,
    val sendVideo: Boolean = false,
)
