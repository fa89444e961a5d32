package com.evrario.pitchplay.data.db

import androidx.room.ColumnInfo
import androidx.room.Embedded

/**
 * Row shape of a query joining the `song_tags` junction table with the tags:
 * one tag paired with the id of a song it is attached to.
 */
data class SongTagEntry(
    @ColumnInfo(name = "song_id") val songId: String,
    @Embedded val tag: Tag,
)
