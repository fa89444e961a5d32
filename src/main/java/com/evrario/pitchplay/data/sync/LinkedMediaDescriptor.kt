/*
 * Describes one song's audio or video file by hash, size and availability.
 */
package com.evrario.pitchplay.data.sync

data class LinkedMediaDescriptor(val songId: String, val role: String, val sha256: String, val bytes: Long, val available: Boolean)
