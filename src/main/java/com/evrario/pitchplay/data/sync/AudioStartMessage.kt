package com.evrario.pitchplay.data.sync

/** Opens an audio transfer of [sizeBytes] bytes for [songId]. */
data class AudioStartMessage(val songId: String, val sizeBytes: Long) : SyncMessage("audio_start")
