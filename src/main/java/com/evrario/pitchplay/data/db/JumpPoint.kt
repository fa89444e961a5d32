package com.evrario.pitchplay.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * With id left at 0, Room assigns the key on insert. The songId index serves lookups by song.
 */
@Entity(
    tableName = "jump_points",
    indices = [Index("songId")],
)
data class JumpPoint(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val songId: String,
    val positionMs: Long,
    val label: String = "",
)
