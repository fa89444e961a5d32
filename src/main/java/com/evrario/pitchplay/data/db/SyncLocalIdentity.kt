package com.evrario.pitchplay.data.db

/**
 * Pairs a local numeric id of one kind with its uuid.
 */
data class SyncLocalIdentity(
    val kind: String,
    val localId: Long,
    val uuid: String,
)
