/*
 * Names one song by its id, under the sync tag "skip_audio".
 */
package com.evrario.pitchplay.data.sync

data class SkipAudioMessage(val songId: String) : SyncMessage("skip_audio")
