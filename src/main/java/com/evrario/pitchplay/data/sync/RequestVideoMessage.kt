/*
 * Names one song by its id, under the sync tag "request_video".
 */
package com.evrario.pitchplay.data.sync

data class RequestVideoMessage(val songId: String) : SyncMessage("request_video")
