/*
 * Implements SongDao for the songs table with Room's connection API. Whole-row writes go through
 * an upsert adapter and a delete adapter built in init, and bindSong fills the 18 column
 * parameters that the insert and the update share. Every single-column change goes through the
 * private update helper, which runs one statement in a write transaction. Reads map rows with
 * querySongs, which TagDao_Impl also calls for its join, and observeAll queries again whenever
 * songs changes.
 */
package com.evrario.pitchplay.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class SongDao_Impl(
  __db: RoomDatabase,
) : SongDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfSong: EntityUpsertAdapter<Song>

  private val __deleteAdapterOfSong: EntityDeleteOrUpdateAdapter<Song>
  init {
    this.__db = __db
    // Upsert tries the INSERT first and runs the UPDATE below only on a key conflict; REPLACE
    // would delete the row and cascade away its tags and jump points.
    this.__upsertAdapterOfSong = EntityUpsertAdapter<Song>(object : EntityInsertAdapter<Song>() {
      protected override fun createQuery(): String =
          "INSERT INTO `songs` (`id`,`url`,`title`,`artist`,`duration_sec`,`pitch_semitones`,`speed_percent`,`metronome_bpm`,`metronome_time_sig`,`audio_path`,`lyrics`,`lyrics_source`,`added_at`,`last_played_at`,`play_count`,`video_path`,`sort_order`,`last_modified_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // The insert binds the same 18 values as the update, through the shared helper.
      protected override fun bind(statement: SQLiteStatement, entity: Song) {
        bindSong(statement, entity)
      }
    }, object : EntityDeleteOrUpdateAdapter<Song>() {
      protected override fun createQuery(): String =
          "UPDATE `songs` SET `id` = ?,`url` = ?,`title` = ?,`artist` = ?,`duration_sec` = ?,`pitch_semitones` = ?,`speed_percent` = ?,`metronome_bpm` = ?,`metronome_time_sig` = ?,`audio_path` = ?,`lyrics` = ?,`lyrics_source` = ?,`added_at` = ?,`last_played_at` = ?,`play_count` = ?,`video_path` = ?,`sort_order` = ?,`last_modified_at` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Song) {
        bindSong(statement, entity)
        // Parameter 19 is the WHERE key; bindSong has already filled 1 through 18.
        statement.bindText(19, entity.id)
      }
    })
    // Only the id of the passed Song is used; a Song not in the table deletes nothing.
    this.__deleteAdapterOfSong = object : EntityDeleteOrUpdateAdapter<Song>() {
      protected override fun createQuery(): String = "DELETE FROM `songs` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Song) {
        statement.bindText(1, entity.id)
      }
    }
  }

  public override fun observeAll(): Flow<List<Song>> {
    // Rows with equal sort_order fall back to the newest addition first.
    val _sql: String = "SELECT * FROM songs ORDER BY sort_order ASC, added_at DESC"
    return createFlow(__db, false, arrayOf("songs")) { _connection ->
      querySongs(_connection, _sql) {}
    }
  }

  public override suspend fun getAll(): List<Song> {
    // No ORDER BY, so callers must not rely on the order of this list.
    val _sql: String = "SELECT * FROM songs"
    return performSuspending(__db, true, false) { _connection ->
      querySongs(_connection, _sql) {}
    }
  }

  public override suspend fun getById(id: String): Song? {
    val _sql: String = "SELECT * FROM songs WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      querySongs(_connection, _sql) { it.bindText(1, id) }.firstOrNull()
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM songs"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // COUNT(*) without GROUP BY yields one row; the 0 fallback covers only a step that returns
        // no row.
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The write transaction wraps the upsert, so the insert attempt and any fallback update happen
   * together.
   */
  public override suspend fun upsert(song: Song): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSong.upsert(_connection, song)
  }

  public override suspend fun delete(song: Song): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfSong.handle(_connection, song)
  }

  public override suspend fun deleteAll() {
    // Deletes every row in one statement inside the helper's write transaction.
    update("DELETE FROM songs") {}
  }

  public override suspend fun updateLyrics(
    id: String,
    lyrics: String?,
    source: String,
    now: Long,
  ) {
    update("UPDATE songs SET lyrics = ?, lyrics_source = ?, last_modified_at = ? WHERE id = ?") {
      // A null lyrics value clears the column, while source is always written.
      if (lyrics == null) it.bindNull(1) else it.bindText(1, lyrics)
      it.bindText(2, source)
      // Each edit stamps last_modified_at with the caller's time, not a clock read here.
      it.bindLong(3, now)
      it.bindText(4, id)
    }
  }

  public override suspend fun updatePitch(id: String, semitones: Int, now: Long) {
    update("UPDATE songs SET pitch_semitones = ?, last_modified_at = ? WHERE id = ?") {
      it.bindLong(1, semitones.toLong())
      it.bindLong(2, now)
      it.bindText(3, id)
    }
  }

  public override suspend fun updateSpeed(id: String, percent: Int, now: Long) {
    update("UPDATE songs SET speed_percent = ?, last_modified_at = ? WHERE id = ?") {
      it.bindLong(1, percent.toLong())
      it.bindLong(2, now)
      it.bindText(3, id)
    }
  }

  public override suspend fun updateMetronome(
    id: String,
    bpm: Int,
    timeSig: String,
    now: Long,
  ) {
    update("UPDATE songs SET metronome_bpm = ?, metronome_time_sig = ?, last_modified_at = ? WHERE id = ?") {
      it.bindLong(1, bpm.toLong())
      it.bindText(2, timeSig)
      it.bindLong(3, now)
      it.bindText(4, id)
    }
  }

  public override suspend fun updateMetadata(
    id: String,
    title: String,
    artist: String?,
    now: Long,
  ) {
    update("UPDATE songs SET title = ?, artist = ?, last_modified_at = ? WHERE id = ?") {
      // title is bound as non-null text; artist may be NULL.
      it.bindText(1, title)
      if (artist == null) it.bindNull(2) else it.bindText(2, artist)
      it.bindLong(3, now)
      it.bindText(4, id)
    }
  }

  public override suspend fun updateSortOrder(id: String, order: Long) {
    // Reordering leaves last_modified_at untouched, unlike the field updates above.
    update("UPDATE songs SET sort_order = ? WHERE id = ?") {
      it.bindLong(1, order)
      it.bindText(2, id)
    }
  }

  public override suspend fun recordPlayback(id: String, at: Long) {
    // lastPlayedAt never moves backwards; an older timestamp only raises play_count.
    update("UPDATE songs SET play_count = play_count + 1, last_played_at = MAX(COALESCE(last_played_at, 0), ?) WHERE id = ?") {
      it.bindLong(1, at)
      it.bindText(2, id)
    }
  }

  public override suspend fun maxSortOrder(): Long? {
    val _sql: String = "SELECT MAX(sort_order) FROM songs"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // MAX over an empty table is one row holding NULL.
        if (_stmt.step() && !_stmt.isNull(0)) _stmt.getLong(0) else null
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every UPDATE and DELETE here shares this path: prepare, bind, one step, close. The changed-row
   * count is not returned, so an unknown id passes silently.
   */
  private suspend fun update(_sql: String, bind: (SQLiteStatement) -> Unit): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      bind(_stmt)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * All columns are String, Int or Long, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/**
 * Binds parameters 1 to 18 in the column order of the INSERT and UPDATE above. The five nullable
 * fields (artist, lyrics, last_played_at, video_path, last_modified_at) bind NULL when absent, and
 * Int fields are widened to Long.
 */
internal fun bindSong(statement: SQLiteStatement, entity: Song) {
  statement.bindText(1, entity.id)
  statement.bindText(2, entity.url)
  statement.bindText(3, entity.title)
  val _tmpArtist: String? = entity.artist
  if (_tmpArtist == null) statement.bindNull(4) else statement.bindText(4, _tmpArtist)
  statement.bindLong(5, entity.durationSec.toLong())
  statement.bindLong(6, entity.pitchSemitones.toLong())
  statement.bindLong(7, entity.speedPercent.toLong())
  statement.bindLong(8, entity.metronomeBpm.toLong())
  statement.bindText(9, entity.metronomeTimeSig)
  statement.bindText(10, entity.audioPath)
  val _tmpLyrics: String? = entity.lyrics
  if (_tmpLyrics == null) statement.bindNull(11) else statement.bindText(11, _tmpLyrics)
  statement.bindText(12, entity.lyricsSource)
  statement.bindLong(13, entity.addedAt)
  val _tmpLastPlayedAt: Long? = entity.lastPlayedAt
  if (_tmpLastPlayedAt == null) statement.bindNull(14) else statement.bindLong(14, _tmpLastPlayedAt)
  statement.bindLong(15, entity.playCount.toLong())
  val _tmpVideoPath: String? = entity.videoPath
  if (_tmpVideoPath == null) statement.bindNull(16) else statement.bindText(16, _tmpVideoPath)
  statement.bindLong(17, entity.sortOrder)
  val _tmpLastModifiedAt: Long? = entity.lastModifiedAt
  if (_tmpLastModifiedAt == null) statement.bindNull(18) else statement.bindLong(18, _tmpLastModifiedAt)
}

/**
 * Runs a SELECT of whole song rows (s.* or *) and maps every row by column name.
 */
internal fun querySongs(
  _connection: SQLiteConnection,
  _sql: String,
  bind: (SQLiteStatement) -> Unit,
): List<Song> {
  // Prepared once for all rows and closed in finally even when mapping throws.
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    bind(_stmt)
    // Positions in _c follow this list, so _c[i] below is the column of the i-th name; changing
    // the list order breaks the mapping.
    val _c = listOf("id", "url", "title", "artist", "duration_sec", "pitch_semitones",
        "speed_percent", "metronome_bpm", "metronome_time_sig", "audio_path", "lyrics",
        "lyrics_source", "added_at", "last_played_at", "play_count", "video_path", "sort_order",
        "last_modified_at").map { getColumnIndexOrThrow(_stmt, it) }
    val _result: MutableList<Song> = mutableListOf()
    while (_stmt.step()) {
      // Checking isNull first makes a NULL column come back as Kotlin null.
      fun text(i: Int): String? = if (_stmt.isNull(_c[i])) null else _stmt.getText(_c[i])
      fun long(i: Int): Long? = if (_stmt.isNull(_c[i])) null else _stmt.getLong(_c[i])
      _result.add(Song(
        id = _stmt.getText(_c[0]),
        url = _stmt.getText(_c[1]),
        title = _stmt.getText(_c[2]),
        artist = text(3),
        durationSec = _stmt.getLong(_c[4]).toInt(),
        pitchSemitones = _stmt.getLong(_c[5]).toInt(),
        speedPercent = _stmt.getLong(_c[6]).toInt(),
        metronomeBpm = _stmt.getLong(_c[7]).toInt(),
        metronomeTimeSig = _stmt.getText(_c[8]),
        audioPath = _stmt.getText(_c[9]),
        lyrics = text(10),
        lyricsSource = _stmt.getText(_c[11]),
        addedAt = _stmt.getLong(_c[12]),
        lastPlayedAt = long(13),
        playCount = _stmt.getLong(_c[14]).toInt(),
        videoPath = text(15),
        sortOrder = _stmt.getLong(_c[16]),
        lastModifiedAt = long(17),
      ))
    }
    return _result
  } finally {
    _stmt.close()
  }
}
