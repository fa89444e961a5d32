package com.evrario.pitchplay.data.sync

/** A chunk of [songId]'s audio; [seq] is its ordinal in the stream. */
data class AudioChunkMessage(val songId: String, val seq: Int, val data: String) :
  SyncMessage("audio_chunk")
