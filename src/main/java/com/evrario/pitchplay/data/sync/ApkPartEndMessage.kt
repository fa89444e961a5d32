package com.evrario.pitchplay.data.sync

/** Marks the end of one APK part; [sha256] is the hash of that single part. */
data class ApkPartEndMessage(val sha256: String) : SyncMessage("apk_part_end")
