package com.evrario.pitchplay.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * With id left at 0, Room assigns the key on insert. The song_id index serves lookups by song;
 * the columns, the cascade and the label's default are those that the v4 to v5 migration creates.
 */
@Entity(
    tableName = "jump_points",
    foreignKeys = [
        ForeignKey(
            entity = Song::class,
            parentColumns = ["id"],
            childColumns = ["song_id"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("song_id")],
)
data class JumpPoint(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @ColumnInfo(name = "song_id") val songId: String,
    @ColumnInfo(name = "position_ms") val positionMs: Long,
    @ColumnInfo(defaultValue = "") val label: String = "",
)
