/*
 * One row per sync device, keyed by id; lastSyncAt stays null until recorded.
 */
package com.evrario.pitchplay.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sync_devices")
data class SyncDevice(
    @PrimaryKey val id: String,
    val nickname: String,
    @ColumnInfo(name = "last_sync_at") val lastSyncAt: Long? = null,
)
