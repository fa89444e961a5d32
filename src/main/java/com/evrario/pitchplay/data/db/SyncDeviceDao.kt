/*
 * Reads and writes sync_devices rows.
 */
package com.evrario.pitchplay.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SyncDeviceDao {
    /**
     * SQLite sorts NULL lowest, so devices never synced come last.
     */
    @Query("SELECT * FROM sync_devices ORDER BY last_sync_at DESC")
    fun observeAll(): Flow<List<SyncDevice>>

    @Query("SELECT * FROM sync_devices")
    suspend fun getAll(): List<SyncDevice>

    /**
     * A row with the same id is replaced whole.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(device: SyncDevice)
}
