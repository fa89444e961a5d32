package com.evrario.pitchplay.data.sync

/** Announces the start of one named APK part of a split install. */
data class ApkPartStartMessage(val name: String, val sizeBytes: Long) :
  SyncMessage("apk_part_start")
