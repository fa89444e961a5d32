/*
 * Names one song by its id, under the sync tag "request_audio".
 */
package com.evrario.pitchplay.data.sync

data class RequestAudioMessage(val songId: String) : SyncMessage("request_audio")
