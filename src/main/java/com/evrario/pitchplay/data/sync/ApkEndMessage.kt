package com.evrario.pitchplay.data.sync

/** Terminates an APK stream; [sha256] is its hash. */
data class ApkEndMessage(val sha256: String = "") : SyncMessage("apk_end")
