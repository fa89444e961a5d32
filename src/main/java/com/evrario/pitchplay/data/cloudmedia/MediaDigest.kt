/*
 * Identifies a blob by lowercase 64-hex SHA-256 and positive byte length.
 */
package com.evrario.pitchplay.data.cloudmedia

data class MediaDigest(val sha256: String, val bytes: Long) {
    init {
        require(sha256.matches(Regex("[0-9a-f]{64}"))); require(bytes > 0)
    }
}
