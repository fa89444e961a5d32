package com.evrario.pitchplay.data.cloud

/**
 * What the credential store keeps: the account the library is bound to and the current session.
 * The binding outlives the session.
 */
data class StoredCloudAccount(
    val boundUserId: String? = null,
    val session: CloudSession? = null,
)
