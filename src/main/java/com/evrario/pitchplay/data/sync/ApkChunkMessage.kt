package com.evrario.pitchplay.data.sync

/** A chunk of APK data; [seq] is its ordinal within the stream. */
data class ApkChunkMessage(val seq: Int, val data: String) : SyncMessage("apk_chunk")
