package com.evrario.pitchplay.data.sync

/** Terminates [songId]'s stream; [sha256] is the integrity hash of the audio. */
data class AudioEndMessage(val songId: String, val sha256: String) : SyncMessage("audio_end")
