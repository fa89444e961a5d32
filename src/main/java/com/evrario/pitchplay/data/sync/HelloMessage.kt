package com.evrario.pitchplay.data.sync

/**
 * Announces this device's identity, version and songs to the other side.
 */
data class HelloMessage(
    val versionCode: Int,
    val versionName: String,
    val deviceName: String,
    val deviceId: String,
    val songs: List<MetadataPatchMessage>,
    val audioAvailability: Map<String, Boolean>,
    val videoAvailability: Map<String, Boolean> = emptyMap(),
    val boundaryVersion: Int = 0,
    val accountLinked: Boolean = false,
) : SyncMessage(type = "hello")
