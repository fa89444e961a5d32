package com.evrario.pitchplay.data.sync

/**
 * Opens the APK transfer stream. The [partCount] is 1 for a single-file APK and
 * greater than 1 for a split install.
 */
data class ApkStartMessage(
  val versionCode: Int,
  val versionName: String,
  val sizeBytes: Long,
  val partCount: Int = 1,
) : SyncMessage("apk_start")
