/*
 * Room DAO for the songs table. It offers a live ordered list, one-shot reads, upsert and delete,
 * and single-purpose UPDATE queries. Those for lyrics, pitch, speed, metronome and metadata also
 * stamp last_modified_at, with the time defaulting to the device clock. The sort-order and
 * playback updates leave that stamp untouched.
 */
package com.evrario.pitchplay.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface SongDao {
    /**
     * Songs with equal sort_order fall back to the newest added_at first; the Flow emits again
     * whenever the table changes.
     */
    @Query("SELECT * FROM songs ORDER BY sort_order ASC, added_at DESC")
    fun observeAll(): Flow<List<Song>>

    /**
     * Unordered, unlike observeAll.
     */
    @Query("SELECT * FROM songs")
    suspend fun getAll(): List<Song>

    @Query("SELECT * FROM songs WHERE id = :id")
    suspend fun getById(id: String): Song?

    @Query("SELECT COUNT(*) FROM songs")
    suspend fun count(): Int

    /**
     * An existing row is updated in place, so its song_tags and jump_points rows stay.
     */
    @Upsert
    suspend fun upsert(song: Song)

    @Delete
    suspend fun delete(song: Song)

    @Query("DELETE FROM songs")
    suspend fun deleteAll()

    @Query("""
        UPDATE songs SET lyrics = :lyrics, lyrics_source = :source, last_modified_at = :now
        WHERE id = :id
    """)
    /**
     * Callers may pass their own now; otherwise the current wall-clock time is used.
     */
    suspend fun updateLyrics(id: String, lyrics: String?, source: String, now: Long = System.currentTimeMillis())

    @Query("UPDATE songs SET pitch_semitones = :semitones, last_modified_at = :now WHERE id = :id")
    suspend fun updatePitch(id: String, semitones: Int, now: Long = System.currentTimeMillis())

    @Query("UPDATE songs SET speed_percent = :percent, last_modified_at = :now WHERE id = :id")
    suspend fun updateSpeed(id: String, percent: Int, now: Long = System.currentTimeMillis())

    @Query("UPDATE songs SET metronome_bpm = :bpm, metronome_time_sig = :timeSig, last_modified_at = :now WHERE id = :id")
    suspend fun updateMetronome(id: String, bpm: Int, timeSig: String, now: Long = System.currentTimeMillis())

    @Query("UPDATE songs SET title = :title, artist = :artist, last_modified_at = :now WHERE id = :id")
    suspend fun updateMetadata(id: String, title: String, artist: String?, now: Long = System.currentTimeMillis())

    /**
     * Does not change last_modified_at, so reordering doesn't count as an edit.
     */
    @Query("UPDATE songs SET sort_order = :order WHERE id = :id")
    suspend fun updateSortOrder(id: String, order: Long)

    /**
     * play_count grows by one on every call, but last_played_at only moves forward: stored 5000
     * with at = 3000 stays 5000, and a null counts as 0, so the first play stores at.
     */
    @Query("UPDATE songs SET play_count = play_count + 1, last_played_at = MAX(COALESCE(last_played_at, 0), :at) WHERE id = :id")
    suspend fun recordPlayback(id: String, at: Long)

    /**
     * Null when the table is empty, since MAX over no rows yields NULL.
     */
    @Query("SELECT MAX(sort_order) FROM songs")
    suspend fun maxSortOrder(): Long?
}
