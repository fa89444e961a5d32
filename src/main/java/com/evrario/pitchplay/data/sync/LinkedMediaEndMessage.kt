/*
 * Sync message that closes the transfer for a media key and carries its SHA-256 hash.
 */
package com.evrario.pitchplay.data.sync

data class LinkedMediaEndMessage(val key: String, val sha256: String) : SyncMessage("linked_media_end")
