/*
 * Sync message carrying one numbered string of data for a media key.
 */
package com.evrario.pitchplay.data.sync

data class LinkedMediaChunkMessage(val key: String, val sequence: Int, val data: String) : SyncMessage("linked_media_chunk")
