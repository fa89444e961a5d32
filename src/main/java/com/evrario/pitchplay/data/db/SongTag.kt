/*
 * Junction row linking one song to one tag. The composite key allows each pair only once, and
 * deleting either the song or the tag removes the link.
 */
package com.evrario.pitchplay.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * Each key column has its own index, so lookups by song or by tag, and cascade deletes, can avoid
 * scanning the table.
 */
@Entity(
    tableName = "song_tags",
    primaryKeys = ["song_id", "tag_id"],
    foreignKeys = [
        ForeignKey(
            entity = Song::class,
            parentColumns = ["id"],
            childColumns = ["song_id"],
            onDelete = ForeignKey.CASCADE,
        ),
        ForeignKey(
            entity = Tag::class,
            parentColumns = ["id"],
            childColumns = ["tag_id"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index(value = ["song_id"]), Index(value = ["tag_id"])],
)
data class SongTag(
    @ColumnInfo(name = "song_id") val songId: String,
    @ColumnInfo(name = "tag_id")  val tagId: Long,
)
