/*
 * Room row, one per server, account and scope, holding a generation, a revision and a sequence
 * counter that starts at zero.
 */
package com.evrario.pitchplay.data.db

import androidx.room.Entity

@Entity(
    tableName = "cloud_sync_bindings",
    primaryKeys = ["server", "accountId", "scope"],
)
data class CloudSyncBinding(
    val server: String,
    val accountId: String,
    val scope: String,
    val generation: String? = null,
    val revision: String? = null,
    val nextSequence: Long = 0,
)
