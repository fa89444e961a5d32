/*
 * Holds one immutable record of a song's media transfer: status, generation, optional digest and
 * size, failure count, verified flag.
 */
package com.evrario.pitchplay.data.cloudmedia

data class MediaTransferState(
    val songId: String,
    val role: String,
    val direction: String,
    val status: String,
    val generation: String,
    val sha256: String? = null,
    val bytes: Long? = null,
    val modified: Long? = null,
    val failures: Int = 0,
    val verified: Boolean = false,
)
