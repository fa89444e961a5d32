/*
 * Implements TagDao for the tags table and the song_tags links between songs and tags. Tags and
 * links are inserted with OR IGNORE adapters, so conflicting rows are dropped rather than thrown.
 * Other writes are single prepared statements in a write transaction. Reads share queryTags, or
 * querySongTags for link rows, and the flows run again on changes to tags and, where a join reads
 * it, song_tags.
 */
package com.evrario.pitchplay.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class TagDao_Impl(
  __db: RoomDatabase,
) : TagDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfTag: EntityInsertAdapter<Tag>

  private val __insertAdapterOfSongTag: EntityInsertAdapter<SongTag>
  init {
    this.__db = __db
    // OR IGNORE drops a row that breaks a constraint without raising, which insertTag reports as
    // -1.
    this.__insertAdapterOfTag = object : EntityInsertAdapter<Tag>() {
      // An id of 0 is bound as NULL, so SQLite assigns the next AUTOINCREMENT key.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `tags` (`id`,`name`) VALUES (nullif(?, 0),?)"

      protected override fun bind(statement: SQLiteStatement, entity: Tag) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
      }
    }
    // A conflicting link row is skipped rather than raising.
    this.__insertAdapterOfSongTag = object : EntityInsertAdapter<SongTag>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `song_tags` (`song_id`,`tag_id`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SongTag) {
        statement.bindText(1, entity.songId)
        statement.bindLong(2, entity.tagId)
      }
    }
  }

  /**
   * COLLATE NOCASE sorts names without regard to letter case, so rock and Rock sit together.
   */
  public override fun observeAll(): Flow<List<Tag>> = createFlow(__db, false, arrayOf("tags")) {
    queryTags(it, "SELECT * FROM tags ORDER BY name COLLATE NOCASE ASC") {}
  }

  public override suspend fun getById(id: Long): Tag? = performSuspending(__db, true, false) {
    // LIMIT 1 with firstOrNull yields the tag or null.
    queryTags(it, "SELECT * FROM tags WHERE id = ? LIMIT 1") { s -> s.bindLong(1, id) }.firstOrNull()
  }

  public override suspend fun getByName(name: String): Tag? = performSuspending(__db, true, false) {
    queryTags(it, "SELECT * FROM tags WHERE name = ? LIMIT 1") { s -> s.bindText(1, name) }.firstOrNull()
  }

  /**
   * Returns the new row id, or -1 when the unique name index ignored the insert.
   */
  public override suspend fun insertTag(tag: Tag): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTag.insertAndReturnId(_connection, tag)
  }

  /**
   * This UPDATE has no OR IGNORE, so renaming to a name another tag already holds fails on the
   * unique name index and throws.
   */
  public override suspend fun updateName(id: Long, name: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE tags SET name = ? WHERE id = ?")
    try {
      _stmt.bindText(1, name)
      _stmt.bindLong(2, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun linkSongTag(link: SongTag): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSongTag.insert(_connection, link)
  }

  /**
   * Removes only the link; the tag row stays even when no song uses it any more.
   */
  public override suspend fun unlink(songId: String, tagId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM song_tags WHERE song_id = ? AND tag_id = ?")
    try {
      _stmt.bindText(1, songId)
      _stmt.bindLong(2, tagId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Watches both tables because a tag leaves this list when its last link is removed.
   */
  public override fun observeUsedTags(): Flow<List<Tag>> = createFlow(__db, false, arrayOf("tags", "song_tags")) {
    queryTags(it, USED_TAGS) {}
  }

  public override suspend fun getUsedTags(): List<Tag> = performSuspending(__db, true, false) {
    queryTags(it, USED_TAGS) {}
  }

  public override fun observeTagsForSong(songId: String): Flow<List<Tag>> =
      createFlow(__db, false, arrayOf("tags", "song_tags")) {
    // Tags of one song ordered by name without regard to case; empty for a song without tags.
    queryTags(it, TAGS_FOR_SONG) { s -> s.bindText(1, songId) }
  }

  public override suspend fun getTagsForSong(songId: String): List<Tag> = performSuspending(__db, true, false) {
    queryTags(it, TAGS_FOR_SONG) { s -> s.bindText(1, songId) }
  }

  public override suspend fun getAllSongTags(): List<SongTagEntry> = performSuspending(__db, true, false) {
    querySongTags(it)
  }

  public override fun observeAllSongTags(): Flow<List<SongTagEntry>> =
      createFlow(__db, false, arrayOf("tags", "song_tags")) {
    querySongTags(it)
  }

  /**
   * Reads whole song rows through the shared querySongs, so s.* must keep the column names it
   * looks up; DISTINCT keeps repeated link rows from repeating a song.
   */
  public override suspend fun getSongsForTag(tagName: String): List<Song> = performSuspending(__db, true, false) {
    querySongs(it, """
        SELECT DISTINCT s.* FROM songs s
        INNER JOIN song_tags st ON st.song_id = s.id
        INNER JOIN tags t ON t.id = st.tag_id
        WHERE t.name = ?
        ORDER BY s.title COLLATE NOCASE ASC
    """) { s -> s.bindText(1, tagName) }
  }

  private fun queryTags(
    _connection: SQLiteConnection,
    _sql: String,
    bind: (SQLiteStatement) -> Unit,
  ): List<Tag> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      bind(_stmt)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _result: MutableList<Tag> = mutableListOf()
      while (_stmt.step()) {
        // Columns are resolved by name, so both SELECT t.* and the explicit t.id, t.name selection
        // map.
        _result.add(Tag(_stmt.getLong(_columnIndexOfId), _stmt.getText(_columnIndexOfName)))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The link rows alone carry no tag name, so the tag is joined in to fill the embedded Tag.
   */
  private fun querySongTags(_connection: SQLiteConnection): List<SongTagEntry> {
    val _stmt: SQLiteStatement =
        _connection.prepare("SELECT st.song_id, t.id, t.name FROM song_tags st INNER JOIN tags t ON t.id = st.tag_id")
    try {
      val _result: MutableList<SongTagEntry> = mutableListOf()
      while (_stmt.step()) {
        // Positional reads match the three selected columns: song id, tag id, tag name.
        _result.add(SongTagEntry(_stmt.getText(0), Tag(_stmt.getLong(1), _stmt.getText(2))))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * DISTINCT lists each tag once even when many songs use it; the inner join leaves out tags
     * without any link.
     */
    private const val USED_TAGS: String = """
        SELECT DISTINCT t.id, t.name FROM tags t
        INNER JOIN song_tags st ON st.tag_id = t.id
        ORDER BY t.name COLLATE NOCASE ASC
    """

    private const val TAGS_FOR_SONG: String = """
        SELECT t.* FROM tags t
        INNER JOIN song_tags st ON st.tag_id = t.id
        WHERE st.song_id = ?
        ORDER BY t.name COLLATE NOCASE ASC
    """

    /**
     * All columns are String or Long, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
