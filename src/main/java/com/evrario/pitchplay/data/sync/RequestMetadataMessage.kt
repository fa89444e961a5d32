/*
 * Names one song by its id, under the sync tag "request_metadata".
 */
package com.evrario.pitchplay.data.sync

data class RequestMetadataMessage(val songId: String) : SyncMessage("request_metadata")
