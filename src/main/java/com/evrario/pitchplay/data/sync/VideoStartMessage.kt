/*
 * Sync message video_start carrying a song ID, a byte size and a file extension.
 */
package com.evrario.pitchplay.data.sync

data class VideoStartMessage(
    val songId: String,
    val sizeBytes: Long,
    val ext: String,
) : SyncMessage("video_start")
