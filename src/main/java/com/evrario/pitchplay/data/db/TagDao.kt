/*
 * Declares the queries over tags and the song_tags link table: looking up, inserting and renaming
 * tags, linking and unlinking songs, and reading tags and songs across the link, either once or as
 * Flows that re-emit on change. Lists are sorted by name ignoring case, so "apple" comes before
 * "Banana".
 */
package com.evrario.pitchplay.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TagDao {
    @Query("SELECT * FROM tags ORDER BY name COLLATE NOCASE ASC")
    fun observeAll(): Flow<List<Tag>>

    @Query("SELECT * FROM tags WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): Tag?

    @Query("SELECT * FROM tags WHERE name = :name LIMIT 1")
    suspend fun getByName(name: String): Tag?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertTag(tag: Tag): Long

    /**
     * The unique index on name makes a rename to an existing name fail with a constraint error.
     */
    @Query("UPDATE tags SET name = :name WHERE id = :id")
    suspend fun updateName(
        id: Long,
        name: String,
    )

    /**
     * IGNORE makes a conflicting link a silent no-op instead of an error.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun linkSongTag(link: SongTag)

    @Query("DELETE FROM song_tags WHERE songId = :songId AND tagId = :tagId")
    suspend fun unlink(songId: String, tagId: Long)

    /**
     * DISTINCT collapses the join's one row per link, so a tag on three songs appears once, and
     * the inner join drops tags with no links.
     */
    @Query("""
        SELECT DISTINCT t.id, t.name FROM tags t
        INNER JOIN song_tags st ON st.tagId = t.id
        ORDER BY t.name COLLATE NOCASE ASC
    """)
    fun observeUsedTags(): Flow<List<Tag>>

    @Query("""
        SELECT DISTINCT t.id, t.name FROM tags t
        INNER JOIN song_tags st ON st.tagId = t.id
        ORDER BY t.name COLLATE NOCASE ASC
    """)
    suspend fun getUsedTags(): List<Tag>

    @Query("""
        SELECT t.* FROM tags t
        INNER JOIN song_tags st ON st.tagId = t.id
        WHERE st.songId = :songId
        ORDER BY t.name COLLATE NOCASE ASC
    """)
    fun observeTagsForSong(songId: String): Flow<List<Tag>>

    @Query("""
        SELECT t.* FROM tags t
        INNER JOIN song_tags st ON st.tagId = t.id
        WHERE st.songId = :songId
        ORDER BY t.name COLLATE NOCASE ASC
    """)
    suspend fun getTagsForSong(songId: String): List<Tag>

    @Query("SELECT * FROM song_tags")
    suspend fun getAllSongTags(): List<SongTagEntry>

    @Query("SELECT * FROM song_tags")
    fun observeAllSongTags(): Flow<List<SongTagEntry>>

    /**
     * The name match uses SQLite's default case-sensitive comparison, unlike the case-insensitive
     * sort, so "Rock" does not match "rock".
     */
    @Query("""
        SELECT DISTINCT s.* FROM songs s
        INNER JOIN song_tags st ON st.songId = s.id
        INNER JOIN tags t ON t.id = st.tagId
        WHERE t.name = :tagName
        ORDER BY s.title COLLATE NOCASE ASC
    """)
    suspend fun getSongsForTag(tagName: String): List<Song>
}
