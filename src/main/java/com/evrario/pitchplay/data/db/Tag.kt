package com.evrario.pitchplay.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index uses binary comparison, so "Rock" and "rock" can both exist.
 */
@Entity(
    tableName = "tags",
    indices = [Index("name", unique = true)],
)
data class Tag(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
)
