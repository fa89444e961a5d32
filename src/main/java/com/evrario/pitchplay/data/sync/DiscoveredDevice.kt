/*
 * Carries a found device's id, name, host, port and version details.
 */
package com.evrario.pitchplay.data.sync

data class DiscoveredDevice(
    val deviceId: String,
    val name: String,
    val host: String,
    val port: Int,
    val versionCode: Int,
    val versionName: String,
)
