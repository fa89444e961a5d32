package com.evrario.pitchplay.data.db

import androidx.room.Entity
import androidx.room.Index

/**
 * The index follows the binding key, the state and then localEditSequence, so one scope's operations
 * in a state can be read in edit order. New rows start as "pending".
 */
@Entity(
    tableName = "cloud_sync_outbox",
    primaryKeys = ["operationId"],
    indices = [Index(value = ["server", "accountId", "scope", "state", "localEditSequence"])],
)
data class CloudSyncOperation(
    val operationId: String,
    val server: String,
    val accountId: String,
    val scope: String,
    val entityType: String,
    val entityId: String,
    val baseRevision: String?,
    val generation: String,
    val payloadJson: String,
    val payloadDigest: String,
    val localEditSequence: Long,
    val state: String = "pending",
    val receiptJson: String? = null,
)
