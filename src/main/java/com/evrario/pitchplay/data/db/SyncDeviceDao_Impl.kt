/*
 * Stores and reads SyncDevice rows in the sync_devices table through a RoomDatabase. upsert hands
 * a device to an adapter that runs the INSERT and, if that insert fails on a key conflict, runs
 * the UPDATE keyed by id instead. observeAll and getAll run the same query and map each row the
 * same way. observeAll yields a Flow that re-runs the query whenever sync_devices changes, while
 * getAll reads once; both return the most recently synced devices first.
 */
package com.evrario.pitchplay.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class SyncDeviceDao_Impl(
  __db: RoomDatabase,
) : SyncDeviceDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfSyncDevice: EntityUpsertAdapter<SyncDevice>
  init {
    this.__db = __db
    this.__upsertAdapterOfSyncDevice = EntityUpsertAdapter<SyncDevice>(object :
        EntityInsertAdapter<SyncDevice>() {
      protected override fun createQuery(): String =
          "INSERT INTO `sync_devices` (`id`,`nickname`,`last_sync_at`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SyncDevice) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.nickname)
        val _tmpLastSyncAt: Long? = entity.lastSyncAt
        // A null lastSyncAt is stored as SQL NULL, not as 0, so a device that never synced stays
        // distinct when read back.
        if (_tmpLastSyncAt == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpLastSyncAt)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<SyncDevice>() {
      // The SET list writes id with the same value it is matched on, so the row key never changes
      // through this path.
      protected override fun createQuery(): String = "UPDATE `sync_devices` SET `id` = ?,`nickname` = ?,`last_sync_at` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SyncDevice) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.nickname)
        val _tmpLastSyncAt: Long? = entity.lastSyncAt
        if (_tmpLastSyncAt == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpLastSyncAt)
        }
        statement.bindText(4, entity.id)
      }
    })
  }

  /**
   * The flags open a writable connection inside a transaction, so the failed insert and the
   * fallback update run as one step.
   */
  public override suspend fun upsert(device: SyncDevice): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfSyncDevice.upsert(_connection, device)
  }

  public override fun observeAll(): Flow<List<SyncDevice>> {
    // SQLite sorts NULL below every number, so with DESC the devices with a null last_sync_at come
    // last; for example, 500, 200, null.
    val _sql: String = "SELECT * FROM sync_devices ORDER BY last_sync_at DESC"
    return createFlow(__db, false, arrayOf("sync_devices")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up once per query rather than per row, and a missing column
        // throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfLastSyncAt: Int = getColumnIndexOrThrow(_stmt, "last_sync_at")
        val _result: MutableList<SyncDevice> = mutableListOf()
        while (_stmt.step()) {
          val _item: SyncDevice
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpLastSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncAt)) {
            _tmpLastSyncAt = null
          } else {
            _tmpLastSyncAt = _stmt.getLong(_columnIndexOfLastSyncAt)
          }
          _item = SyncDevice(_tmpId,_tmpNickname,_tmpLastSyncAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even if mapping a row throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getAll(): List<SyncDevice> {
    val _sql: String = "SELECT * FROM sync_devices ORDER BY last_sync_at DESC"
    // This uses a read-only connection and no transaction, since only a single SELECT runs.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfLastSyncAt: Int = getColumnIndexOrThrow(_stmt, "last_sync_at")
        val _result: MutableList<SyncDevice> = mutableListOf()
        while (_stmt.step()) {
          val _item: SyncDevice
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpLastSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncAt)) {
            _tmpLastSyncAt = null
          } else {
            _tmpLastSyncAt = _stmt.getLong(_columnIndexOfLastSyncAt)
          }
          _item = SyncDevice(_tmpId,_tmpNickname,_tmpLastSyncAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps directly to text or integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
