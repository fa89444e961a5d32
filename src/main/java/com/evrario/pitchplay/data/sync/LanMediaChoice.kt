/*
 * Carries a media key, song title, role, and whether the file exists on this device.
 */
package com.evrario.pitchplay.data.sync

data class LanMediaChoice(val key: String, val songTitle: String, val role: String, val availableLocally: Boolean)
