/*
 * Room DAO for a song's jump points: reads return them sorted by position, as a live Flow or a
 * one-shot list, and replaceAll swaps a song's whole set by deleting then inserting.
 */
package com.evrario.pitchplay.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface JumpPointDao {

    @Query("SELECT * FROM jump_points WHERE song_id = :songId ORDER BY position_ms ASC")
    fun observeForSong(songId: String): Flow<List<JumpPoint>>

    @Query("SELECT * FROM jump_points WHERE song_id = :songId ORDER BY position_ms ASC")
    suspend fun getForSong(songId: String): List<JumpPoint>

    /**
     * Rows are grouped by song, then ordered by position within each song.
     */
    @Query("SELECT * FROM jump_points ORDER BY song_id, position_ms ASC")
    suspend fun getAll(): List<JumpPoint>

    /**
     * Returns the new row's id.
     */
    @Insert
    suspend fun insert(jp: JumpPoint): Long

    @Insert
    suspend fun insertAll(points: List<JumpPoint>)

    @Update
    suspend fun update(jp: JumpPoint)

    @Delete
    suspend fun delete(jp: JumpPoint)

    @Query("DELETE FROM jump_points WHERE song_id = :songId")
    suspend fun deleteAllForSong(songId: String)

    /** Atomically replaces the marker set for one song. */
    @Transaction
    suspend fun replaceAll(songId: String, points: List<JumpPoint>) {
        deleteAllForSong(songId)
        // An empty list still clears the song's points, because the delete has already run.
        if (points.isNotEmpty()) {
            insertAll(points)
        }
    }
}
