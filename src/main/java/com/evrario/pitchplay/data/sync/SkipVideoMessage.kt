/*
 * Names one song by its id, under the sync tag "skip_video".
 */
package com.evrario.pitchplay.data.sync

data class SkipVideoMessage(val songId: String) : SyncMessage("skip_video")
