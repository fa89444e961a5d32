package com.evrario.pitchplay.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per song. The defaults describe a newly added song: no transpose, normal speed, no
 * lyrics, never played, at the top sort position. Upsert rewrites every column, so a copy built
 * from stale data also resets play_count and sort_order.
 */
@Entity(tableName = "songs")
data class Song(
    @PrimaryKey val id: String,
    val url: String,
    val title: String,
    val artist: String?,
    @ColumnInfo(name = "duration_sec") val durationSec: Int,
    // Semitone offset; negative = transpose down, positive = transpose up.
    @ColumnInfo(name = "pitch_semitones") val pitchSemitones: Int = 0,
    @ColumnInfo(name = "speed_percent") val speedPercent: Int = 100,      // playback speed in percent
    @ColumnInfo(name = "metronome_bpm") val metronomeBpm: Int = 120,
    @ColumnInfo(name = "metronome_time_sig") val metronomeTimeSig: String = "4/4",
    @ColumnInfo(name = "audio_path") val audioPath: String,
    val lyrics: String? = null,
    @ColumnInfo(name = "lyrics_source") val lyricsSource: String = "none",
    @ColumnInfo(name = "added_at") val addedAt: Long,
    @ColumnInfo(name = "last_played_at") val lastPlayedAt: Long? = null,
    @ColumnInfo(name = "play_count") val playCount: Int = 0,
    // Where the source video got saved on disk, if it was saved.
    @ColumnInfo(name = "video_path") val videoPath: String? = null,
    // Position of the song in the manually ordered list.
    @ColumnInfo(name = "sort_order") val sortOrder: Long = 0L,
    // Wall-clock time of the last edit made through the DAO update methods.
    @ColumnInfo(name = "last_modified_at") val lastModifiedAt: Long? = null,
)
