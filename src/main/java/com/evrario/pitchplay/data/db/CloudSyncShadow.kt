/*
 * Room row for one entity in a server, account and scope; its shadow JSON, revision and generation
 * start null, its edit sequence at zero and syncing off.
 */
package com.evrario.pitchplay.data.db

import androidx.room.Entity

@Entity(
    tableName = "cloud_sync_shadows",
    primaryKeys = ["server", "accountId", "scope", "entityType", "entityId"],
)
data class CloudSyncShadow(
    val server: String,
    val accountId: String,
    val scope: String,
    val entityType: String,
    val entityId: String,
    val shadowJson: String? = null,
    val revision: String? = null,
    val generation: String? = null,
    val localEditSequence: Long = 0,
    val syncEnabled: Boolean = false,
)
