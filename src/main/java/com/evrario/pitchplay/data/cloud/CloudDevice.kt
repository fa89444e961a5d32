package com.evrario.pitchplay.data.cloud

/**
 * A device signed in to the account, as the server lists it.
 */
data class CloudDevice(
    val id: String,
    val nickname: String,
    val revoked: Boolean,
    val lastContact: String,
)
