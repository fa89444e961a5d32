package com.evrario.pitchplay.data.cloud

/**
 * One device's sign-in on the server. userId is the account's canonical UUID; expires is an
 * ISO-8601 instant.
 */
data class CloudSession(
    val token: String,
    val userId: String,
    val deviceId: String,
    val username: String,
    val expires: String,
)
