/*
 * Implements JumpPointDao over Room's connection API for the jump_points table. Three entity
 * adapters built once in init hold the insert, update and delete statements, and all queries share
 * queryJumpPoints, which maps rows by column name. Reads run through performSuspending as
 * read-only without a transaction and writes as read-write inside one. observeForSong wraps the
 * same query in a Flow that runs again when jump_points changes.
 */
package com.evrario.pitchplay.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class JumpPointDao_Impl(
  __db: RoomDatabase,
) : JumpPointDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfJumpPoint: EntityInsertAdapter<JumpPoint>

  private val __updateAdapterOfJumpPoint: EntityDeleteOrUpdateAdapter<JumpPoint>

  private val __deleteAdapterOfJumpPoint: EntityDeleteOrUpdateAdapter<JumpPoint>
  init {
    this.__db = __db
    // INSERT OR ABORT fails the statement on a constraint conflict instead of replacing the
    // existing row.
    this.__insertAdapterOfJumpPoint = object : EntityInsertAdapter<JumpPoint>() {
      // An id of 0 is bound as NULL, so SQLite assigns the next AUTOINCREMENT key.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `jump_points` (`id`,`song_id`,`position_ms`,`label`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: JumpPoint) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.songId)
        statement.bindLong(3, entity.positionMs)
        statement.bindText(4, entity.label)
      }
    }
    // Binds id twice: once as the new value and once in WHERE, so the row is matched by its
    // current key.
    this.__updateAdapterOfJumpPoint = object : EntityDeleteOrUpdateAdapter<JumpPoint>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `jump_points` SET `id` = ?,`song_id` = ?,`position_ms` = ?,`label` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: JumpPoint) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.songId)
        statement.bindLong(3, entity.positionMs)
        statement.bindText(4, entity.label)
        statement.bindLong(5, entity.id)
      }
    }
    this.__deleteAdapterOfJumpPoint = object : EntityDeleteOrUpdateAdapter<JumpPoint>() {
      protected override fun createQuery(): String = "DELETE FROM `jump_points` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: JumpPoint) {
        statement.bindLong(1, entity.id)
      }
    }
  }

  public override fun observeForSong(songId: String): Flow<List<JumpPoint>> =
      createFlow(__db, false, arrayOf("jump_points")) {
    queryJumpPoints(it, "SELECT * FROM jump_points WHERE song_id = ? ORDER BY position_ms ASC") { s -> s.bindText(1, songId) }
  }

  /**
   * Ordered by position_ms, so the earliest mark comes first.
   */
  public override suspend fun getForSong(songId: String): List<JumpPoint> = performSuspending(__db, true, false) {
    queryJumpPoints(it, "SELECT * FROM jump_points WHERE song_id = ? ORDER BY position_ms ASC") { s -> s.bindText(1, songId) }
  }

  public override suspend fun getAll(): List<JumpPoint> = performSuspending(__db, true, false) {
    // Ordering by song_id first keeps each song's points together, each group in position order.
    queryJumpPoints(it, "SELECT * FROM jump_points ORDER BY song_id, position_ms ASC") {}
  }

  /**
   * Returns the row id SQLite assigned, since an id of 0 binds as NULL.
   */
  public override suspend fun insert(jp: JumpPoint): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfJumpPoint.insertAndReturnId(_connection, jp)
  }

  /**
   * Inserts each point in turn inside one transaction; a conflict aborts and throws, and the
   * earlier inserts of the list roll back with it.
   */
  public override suspend fun insertAll(points: List<JumpPoint>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfJumpPoint.insert(_connection, points)
  }

  /**
   * An id that matches no row changes nothing and raises no error.
   */
  public override suspend fun update(jp: JumpPoint): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfJumpPoint.handle(_connection, jp)
  }

  public override suspend fun delete(jp: JumpPoint): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfJumpPoint.handle(_connection, jp)
  }

  public override suspend fun deleteAllForSong(songId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM jump_points WHERE song_id = ?")
    try {
      _stmt.bindText(1, songId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The inherited delete-then-insert runs as one transaction, so a failed insert keeps the old set.
   */
  public override suspend fun replaceAll(songId: String, points: List<JumpPoint>): Unit = performInTransactionSuspending(__db) {
    // The qualified super reaches the interface's default body, which this override would
    // otherwise shadow.
    super@JumpPointDao_Impl.replaceAll(songId, points)
  }

  private fun queryJumpPoints(
    _connection: SQLiteConnection,
    _sql: String,
    bind: (SQLiteStatement) -> Unit,
  ): List<JumpPoint> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      bind(_stmt)
      // Columns are looked up by name, so the SELECT * column order does not matter; a missing
      // column throws.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfSongId: Int = getColumnIndexOrThrow(_stmt, "song_id")
      val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "position_ms")
      val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
      val _result: MutableList<JumpPoint> = mutableListOf()
      // step returns false after the last row, so an unknown song yields an empty list.
      while (_stmt.step()) {
        _result.add(JumpPoint(_stmt.getLong(_columnIndexOfId), _stmt.getText(_columnIndexOfSongId),
            _stmt.getLong(_columnIndexOfPositionMs), _stmt.getText(_columnIndexOfLabel)))
      }
      return _result
    } finally {
      // Closed even when binding or mapping throws.
      _stmt.close()
    }
  }

  public companion object {
    /**
     * All columns are String or Long, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
