/*
 * Sync message video_chunk holding one sequence-numbered string chunk of a song's video.
 */
package com.evrario.pitchplay.data.sync

data class VideoChunkMessage(
    val songId: String,
    val seq: Int,
    val data: String,
) : SyncMessage("video_chunk")
