/*
 * Sync message video_end carrying a song ID and a SHA-256 string.
 */
package com.evrario.pitchplay.data.sync

data class VideoEndMessage(
    val songId: String,
    val sha256: String,
) : SyncMessage("video_end")
