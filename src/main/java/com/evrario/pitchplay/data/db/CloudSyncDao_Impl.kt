/*
 * Stores and reads the local records behind cloud sync in SQLite through Room: identity mappings
 * from a local id to a uuid, per-scope bindings with a sequence counter, an outbox of operations,
 * and shadow copies of entities. Entities are bound into prepared SQL by positional index. Result
 * rows are mapped back by resolving each column index by name. Plain reads run read-only outside a
 * transaction, and each single write runs in its own write transaction. The compound methods run
 * the base class body inside one transaction, so the protected primitives it calls commit or roll
 * back together. Outbox rows change state only through guarded UPDATEs, and each returns its
 * changed-row count so the caller can tell whether the change happened.
 */
package com.evrario.pitchplay.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Concrete CloudSyncDao over one RoomDatabase. Its five adapters are built once in init and reused
 * on every call, and each query method prepares its own statement and closes it before returning.
 * Any method may throw what SQLite throws. Nothing here catches, retries or logs.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName")
internal class CloudSyncDao_Impl(
  __db: RoomDatabase,
) : CloudSyncDao() {
  /**
   * Source of every connection. performSuspending and performInTransactionSuspending take it to
   * pick a connection and to decide whether an outer transaction is already open.
   */
  private val __db: RoomDatabase

  /**
   * OR IGNORE means an insert that hits an existing row's unique or primary-key constraint is
   * skipped without error. The stored mapping wins over the new one.
   */
  private val __insertAdapterOfSyncLocalIdentity: EntityInsertAdapter<SyncLocalIdentity>

  /**
   * Also OR IGNORE, so inserting a binding whose key row already exists leaves that row untouched,
   * including its nextSequence. Use putBinding to overwrite instead.
   */
  private val __insertAdapterOfCloudSyncBinding: EntityInsertAdapter<CloudSyncBinding>

  /**
   * OR ABORT makes any constraint conflict throw instead of being dropped. A failed enqueue
   * therefore surfaces to the caller and undoes that statement.
   */
  private val __insertAdapterOfCloudSyncOperation: EntityInsertAdapter<CloudSyncOperation>

  /**
   * Insert-or-update for bindings, keyed on server, accountId and scope by the UPDATE half's WHERE
   * clause.
   */
  private val __upsertAdapterOfCloudSyncBinding: EntityUpsertAdapter<CloudSyncBinding>

  /**
   * Insert-or-update for shadows, keyed on the five columns server, accountId, scope, entityType
   * and entityId.
   */
  private val __upsertAdapterOfCloudSyncShadow: EntityUpsertAdapter<CloudSyncShadow>

  init {
    this.__db = __db
    this.__insertAdapterOfSyncLocalIdentity = object : EntityInsertAdapter<SyncLocalIdentity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `sync_local_identities` (`kind`,`localId`,`uuid`) VALUES (?,?,?)"

      // Bind indices 1 to 3 must follow the column order in createQuery. Swapping two of them
      // would store each value in the wrong column without any error.
      protected override fun bind(statement: SQLiteStatement, entity: SyncLocalIdentity) {
        statement.bindText(1, entity.kind)
        statement.bindLong(2, entity.localId)
        statement.bindText(3, entity.uuid)
      }
    }
    this.__insertAdapterOfCloudSyncBinding = object : EntityInsertAdapter<CloudSyncBinding>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `cloud_sync_bindings` (`server`,`accountId`,`scope`,`generation`,`revision`,`nextSequence`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CloudSyncBinding) {
        statement.bindText(1, entity.server)
        statement.bindText(2, entity.accountId)
        statement.bindText(3, entity.scope)
        // Nullable text columns are bound explicitly as SQL NULL, so a null generation or revision
        // is stored as NULL, never as text. nextSequence is never null and is always bound as a
        // long.
        val _tmpGeneration: String? = entity.generation
        if (_tmpGeneration == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpGeneration)
        }
        val _tmpRevision: String? = entity.revision
        if (_tmpRevision == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpRevision)
        }
        statement.bindLong(6, entity.nextSequence)
      }
    }
    this.__insertAdapterOfCloudSyncOperation = object : EntityInsertAdapter<CloudSyncOperation>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `cloud_sync_outbox` (`operationId`,`server`,`accountId`,`scope`,`entityType`,`entityId`,`baseRevision`,`generation`,`payloadJson`,`payloadDigest`,`localEditSequence`,`state`,`receiptJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CloudSyncOperation) {
        statement.bindText(1, entity.operationId)
        statement.bindText(2, entity.server)
        statement.bindText(3, entity.accountId)
        statement.bindText(4, entity.scope)
        statement.bindText(5, entity.entityType)
        statement.bindText(6, entity.entityId)
        // baseRevision and receiptJson are the only nullable outbox columns. generation,
        // payloadJson, payloadDigest and state are bound as non-null text.
        val _tmpBaseRevision: String? = entity.baseRevision
        if (_tmpBaseRevision == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpBaseRevision)
        }
        statement.bindText(8, entity.generation)
        statement.bindText(9, entity.payloadJson)
        statement.bindText(10, entity.payloadDigest)
        statement.bindLong(11, entity.localEditSequence)
        statement.bindText(12, entity.state)
        val _tmpReceiptJson: String? = entity.receiptJson
        if (_tmpReceiptJson == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpReceiptJson)
        }
      }
    }
    // The upsert adapter tries the INSERT below first. When that fails on a unique or primary-key
    // conflict, it runs the UPDATE with the same entity. Other failures still propagate.
    this.__upsertAdapterOfCloudSyncBinding = EntityUpsertAdapter<CloudSyncBinding>(object :
        EntityInsertAdapter<CloudSyncBinding>() {
      protected override fun createQuery(): String =
          "INSERT INTO `cloud_sync_bindings` (`server`,`accountId`,`scope`,`generation`,`revision`,`nextSequence`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CloudSyncBinding) {
        statement.bindText(1, entity.server)
        statement.bindText(2, entity.accountId)
        statement.bindText(3, entity.scope)
        val _tmpGeneration: String? = entity.generation
        if (_tmpGeneration == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpGeneration)
        }
        val _tmpRevision: String? = entity.revision
        if (_tmpRevision == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpRevision)
        }
        statement.bindLong(6, entity.nextSequence)
      }
    }, object : EntityDeleteOrUpdateAdapter<CloudSyncBinding>() {
      // The WHERE clause matches on the key columns, and the SET also rewrites those key columns.
      // Both come from the same entity, so the key stays unchanged and only generation, revision
      // and nextSequence take new values.
      protected override fun createQuery(): String =
          "UPDATE `cloud_sync_bindings` SET `server` = ?,`accountId` = ?,`scope` = ?,`generation` = ?,`revision` = ?,`nextSequence` = ? WHERE `server` = ? AND `accountId` = ? AND `scope` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CloudSyncBinding) {
        statement.bindText(1, entity.server)
        statement.bindText(2, entity.accountId)
        statement.bindText(3, entity.scope)
        val _tmpGeneration: String? = entity.generation
        if (_tmpGeneration == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpGeneration)
        }
        val _tmpRevision: String? = entity.revision
        if (_tmpRevision == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpRevision)
        }
        statement.bindLong(6, entity.nextSequence)
        // Indices 7 to 9 bind the key again for the WHERE clause. They must equal 1 to 3, or the
        // update would touch a different row or none.
        statement.bindText(7, entity.server)
        statement.bindText(8, entity.accountId)
        statement.bindText(9, entity.scope)
      }
    })
    this.__upsertAdapterOfCloudSyncShadow = EntityUpsertAdapter<CloudSyncShadow>(object :
        EntityInsertAdapter<CloudSyncShadow>() {
      protected override fun createQuery(): String =
          "INSERT INTO `cloud_sync_shadows` (`server`,`accountId`,`scope`,`entityType`,`entityId`,`shadowJson`,`revision`,`generation`,`localEditSequence`,`syncEnabled`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CloudSyncShadow) {
        statement.bindText(1, entity.server)
        statement.bindText(2, entity.accountId)
        statement.bindText(3, entity.scope)
        statement.bindText(4, entity.entityType)
        statement.bindText(5, entity.entityId)
        val _tmpShadowJson: String? = entity.shadowJson
        if (_tmpShadowJson == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpShadowJson)
        }
        val _tmpRevision: String? = entity.revision
        if (_tmpRevision == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpRevision)
        }
        val _tmpGeneration: String? = entity.generation
        if (_tmpGeneration == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpGeneration)
        }
        statement.bindLong(9, entity.localEditSequence)
        // syncEnabled is stored as an integer: true becomes 1 and false becomes 0. The readers
        // below treat any non-zero value as true.
        val _tmp: Int = if (entity.syncEnabled) 1 else 0
        statement.bindLong(10, _tmp.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<CloudSyncShadow>() {
      protected override fun createQuery(): String =
          "UPDATE `cloud_sync_shadows` SET `server` = ?,`accountId` = ?,`scope` = ?,`entityType` = ?,`entityId` = ?,`shadowJson` = ?,`revision` = ?,`generation` = ?,`localEditSequence` = ?,`syncEnabled` = ? WHERE `server` = ? AND `accountId` = ? AND `scope` = ? AND `entityType` = ? AND `entityId` = ?"

      // There are fifteen parameters: ten SET values, then the five key columns again for the
      // WHERE clause. These must stay in the same order as the WHERE clause in createQuery.
      protected override fun bind(statement: SQLiteStatement, entity: CloudSyncShadow) {
        statement.bindText(1, entity.server)
        statement.bindText(2, entity.accountId)
        statement.bindText(3, entity.scope)
        statement.bindText(4, entity.entityType)
        statement.bindText(5, entity.entityId)
        val _tmpShadowJson: String? = entity.shadowJson
        if (_tmpShadowJson == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpShadowJson)
        }
        val _tmpRevision: String? = entity.revision
        if (_tmpRevision == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpRevision)
        }
        val _tmpGeneration: String? = entity.generation
        if (_tmpGeneration == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpGeneration)
        }
        statement.bindLong(9, entity.localEditSequence)
        val _tmp: Int = if (entity.syncEnabled) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindText(11, entity.server)
        statement.bindText(12, entity.accountId)
        statement.bindText(13, entity.scope)
        statement.bindText(14, entity.entityType)
        statement.bindText(15, entity.entityId)
      }
    })
  }

  /**
   * Opens a writable transaction of its own. When called from one of the transactional wrappers
   * below, it joins that outer transaction and its insert is rolled back with it.
   */
  protected override suspend fun insertIdentity(identity: SyncLocalIdentity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSyncLocalIdentity.insert(_connection, identity)
  }

  /**
   * Inserts a binding only if none exists for its key (OR IGNORE). It runs in a write transaction
   * like insertIdentity.
   */
  protected override suspend fun insertBinding(binding: CloudSyncBinding): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCloudSyncBinding.insert(_connection, binding)
  }

  /**
   * Appends one outbox row. A conflict throws because of OR ABORT, so a duplicate enqueue fails
   * loudly rather than vanishing.
   */
  protected override suspend fun insertOperation(operation: CloudSyncOperation): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCloudSyncOperation.insert(_connection, operation)
  }

  /**
   * Runs the base class body inside one transaction. Every DAO call it makes then shares that
   * transaction, and an exception rolls all of them back.
   */
  public override suspend fun putIdentity(identity: SyncLocalIdentity): Unit = performInTransactionSuspending(__db) {
    super@CloudSyncDao_Impl.putIdentity(identity)
  }

  /**
   * Runs the base class body in one transaction and returns its Boolean unchanged. Any check
   * against expectedOldUuid and the following rewrite of the mapping therefore happen atomically.
   */
  public override suspend fun rebindReviewedIdentity(
    kind: String,
    localId: Long,
    expectedOldUuid: String,
    newUuid: String,
  ): Boolean = performInTransactionSuspending(__db) {
    super@CloudSyncDao_Impl.rebindReviewedIdentity(kind, localId, expectedOldUuid, newUuid)
  }

  /**
   * Wraps the base body in a transaction, so a lookup and a later insert of the mapping cannot be
   * split by another write transaction on this database.
   */
  public override suspend fun ensureIdentity(kind: String, localId: Long): SyncLocalIdentity = performInTransactionSuspending(__db) {
    super@CloudSyncDao_Impl.ensureIdentity(kind, localId)
  }

  /**
   * Runs the base body in one transaction and returns its Boolean. The protected
   * removeRestoredMarkerMappings and liveMarker can take part in that same transaction.
   */
  public override suspend fun restoreMarkerIdentity(uuid: String, localId: Long): Boolean = performInTransactionSuspending(__db) {
    super@CloudSyncDao_Impl.restoreMarkerIdentity(uuid, localId)
  }

  /**
   * Tag counterpart of restoreMarkerIdentity, also run as one transaction around the base body.
   */
  public override suspend fun restoreNewTagIdentity(uuid: String, localId: Long): Boolean = performInTransactionSuspending(__db) {
    super@CloudSyncDao_Impl.restoreNewTagIdentity(uuid, localId)
  }

  /**
   * Runs the base body in one transaction. A read of the binding and an incrementSequence call
   * made there cannot interleave with another writer's transaction.
   */
  public override suspend fun nextSequence(
    server: String,
    accountId: String,
    scope: String,
  ): Long = performInTransactionSuspending(__db) {
    super@CloudSyncDao_Impl.nextSequence(server, accountId, scope)
  }

  /**
   * Runs the base body in one transaction. Whatever it does before or after insertOperation
   * commits together with the outbox row.
   */
  public override suspend fun enqueue(operation: CloudSyncOperation): Unit = performInTransactionSuspending(__db) {
    super@CloudSyncDao_Impl.enqueue(operation)
  }

  /**
   * Inserts the binding, or overwrites the row with the same key. Unlike insertBinding, this
   * resets nextSequence to the entity's value.
   */
  public override suspend fun putBinding(binding: CloudSyncBinding): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCloudSyncBinding.upsert(_connection, binding)
  }

  /**
   * Insert-or-update of one shadow in its own write transaction. Every non-key field, syncEnabled
   * included, is replaced by the entity's values.
   */
  public override suspend fun putShadow(shadow: CloudSyncShadow): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCloudSyncShadow.upsert(_connection, shadow)
  }

  /**
   * Returns the mapping for this kind and local id, or null when no row matches. Only the first
   * row returned is read.
   */
  public override suspend fun identity(kind: String, localId: Long): SyncLocalIdentity? {
    val _sql: String = "SELECT * FROM sync_local_identities WHERE kind = ? AND localId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, kind)
        _argIndex = 2
        _stmt.bindLong(_argIndex, localId)
        // Columns are looked up by name because SELECT * fixes no column order. A missing column
        // throws before any row is read.
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _result: SyncLocalIdentity?
        if (_stmt.step()) {
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          _result = SyncLocalIdentity(_tmpKind, _tmpLocalId, _tmpUuid)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding, reading or mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Reverse lookup from uuid to local id within one kind. With no ORDER BY, if several rows share
   * kind and uuid, which one is returned is not fixed.
   */
  public override suspend fun identityByUuid(kind: String, uuid: String): SyncLocalIdentity? {
    val _sql: String = "SELECT * FROM sync_local_identities WHERE kind=? AND uuid=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, kind)
        _argIndex = 2
        _stmt.bindText(_argIndex, uuid)
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _result: SyncLocalIdentity?
        if (_stmt.step()) {
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          _result = SyncLocalIdentity(_tmpKind, _tmpLocalId, _tmpUuid)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every tag row ordered by name, read without a transaction. An empty table gives an empty list,
   * not null.
   */
  public override suspend fun backupTags(): List<Tag> {
    val _sql: String = "SELECT * FROM tags ORDER BY name"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: MutableList<Tag> = mutableListOf<Tag>()
        while (_stmt.step()) {
          val _item: Tag
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item = Tag(_tmpId, _tmpName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts jump_points rows with this id. 0 means no such marker exists locally, and any positive
   * value means at least one does.
   */
  protected override suspend fun liveMarker(localId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM jump_points WHERE id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, localId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // SQLite returns the count as a 64-bit integer, and it is narrowed to Int here.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same check as liveMarker against the tags table. 0 means no tag row has this id.
   */
  protected override suspend fun liveTag(localId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM tags WHERE id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, localId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches the binding for one server, account and scope, or null when that scope has never been
   * bound.
   */
  public override suspend fun binding(
    server: String,
    accountId: String,
    scope: String,
  ): CloudSyncBinding? {
    val _sql: String = "SELECT * FROM cloud_sync_bindings WHERE server=? AND accountId=? AND scope=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, server)
        _argIndex = 2
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 3
        _stmt.bindText(_argIndex, scope)
        val _columnIndexOfServer: Int = getColumnIndexOrThrow(_stmt, "server")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfNextSequence: Int = getColumnIndexOrThrow(_stmt, "nextSequence")
        val _result: CloudSyncBinding?
        if (_stmt.step()) {
          val _tmpServer: String
          _tmpServer = _stmt.getText(_columnIndexOfServer)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpGeneration: String?
          if (_stmt.isNull(_columnIndexOfGeneration)) {
            _tmpGeneration = null
          } else {
            _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
          }
          val _tmpRevision: String?
          if (_stmt.isNull(_columnIndexOfRevision)) {
            _tmpRevision = null
          } else {
            _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          }
          val _tmpNextSequence: Long
          _tmpNextSequence = _stmt.getLong(_columnIndexOfNextSequence)
          _result = CloudSyncBinding(_tmpServer, _tmpAccountId, _tmpScope, _tmpGeneration,
              _tmpRevision, _tmpNextSequence)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * All bindings across every server, account and scope. There is no ORDER BY, so callers must not
   * rely on the order of the list.
   */
  public override suspend fun bindings(): List<CloudSyncBinding> {
    val _sql: String = "SELECT * FROM cloud_sync_bindings"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfServer: Int = getColumnIndexOrThrow(_stmt, "server")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfNextSequence: Int = getColumnIndexOrThrow(_stmt, "nextSequence")
        val _result: MutableList<CloudSyncBinding> = mutableListOf<CloudSyncBinding>()
        while (_stmt.step()) {
          val _item: CloudSyncBinding
          val _tmpServer: String
          _tmpServer = _stmt.getText(_columnIndexOfServer)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpGeneration: String?
          if (_stmt.isNull(_columnIndexOfGeneration)) {
            _tmpGeneration = null
          } else {
            _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
          }
          val _tmpRevision: String?
          if (_stmt.isNull(_columnIndexOfRevision)) {
            _tmpRevision = null
          } else {
            _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          }
          val _tmpNextSequence: Long
          _tmpNextSequence = _stmt.getLong(_columnIndexOfNextSequence)
          _item = CloudSyncBinding(_tmpServer, _tmpAccountId, _tmpScope, _tmpGeneration,
              _tmpRevision, _tmpNextSequence)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one shadow by its full five-part key. The result is null when no shadow has been
   * stored for that entity in that scope.
   */
  public override suspend fun shadow(
    server: String,
    accountId: String,
    scope: String,
    entityType: String,
    entityId: String,
  ): CloudSyncShadow? {
    val _sql: String = "SELECT * FROM cloud_sync_shadows WHERE server=? AND accountId=? AND scope=? AND entityType=? AND entityId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, server)
        _argIndex = 2
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 3
        _stmt.bindText(_argIndex, scope)
        _argIndex = 4
        _stmt.bindText(_argIndex, entityType)
        _argIndex = 5
        _stmt.bindText(_argIndex, entityId)
        val _columnIndexOfServer: Int = getColumnIndexOrThrow(_stmt, "server")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfShadowJson: Int = getColumnIndexOrThrow(_stmt, "shadowJson")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfLocalEditSequence: Int = getColumnIndexOrThrow(_stmt, "localEditSequence")
        val _columnIndexOfSyncEnabled: Int = getColumnIndexOrThrow(_stmt, "syncEnabled")
        val _result: CloudSyncShadow?
        if (_stmt.step()) {
          val _tmpServer: String
          _tmpServer = _stmt.getText(_columnIndexOfServer)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpShadowJson: String?
          if (_stmt.isNull(_columnIndexOfShadowJson)) {
            _tmpShadowJson = null
          } else {
            _tmpShadowJson = _stmt.getText(_columnIndexOfShadowJson)
          }
          val _tmpRevision: String?
          if (_stmt.isNull(_columnIndexOfRevision)) {
            _tmpRevision = null
          } else {
            _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          }
          val _tmpGeneration: String?
          if (_stmt.isNull(_columnIndexOfGeneration)) {
            _tmpGeneration = null
          } else {
            _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
          }
          val _tmpLocalEditSequence: Long
          _tmpLocalEditSequence = _stmt.getLong(_columnIndexOfLocalEditSequence)
          val _tmpSyncEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSyncEnabled).toInt()
          // Any non-zero stored value reads as true, so 1, 2 and -1 all give syncEnabled = true.
          // Only 0 gives false.
          _tmpSyncEnabled = _tmp != 0
          _result = CloudSyncShadow(_tmpServer, _tmpAccountId, _tmpScope, _tmpEntityType, _tmpEntityId,
              _tmpShadowJson, _tmpRevision, _tmpGeneration, _tmpLocalEditSequence, _tmpSyncEnabled)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every shadow in one scope, across all entity types and ids, in no fixed order.
   */
  public override suspend fun shadows(
    server: String,
    accountId: String,
    scope: String,
  ): List<CloudSyncShadow> {
    val _sql: String = "SELECT * FROM cloud_sync_shadows WHERE server=? AND accountId=? AND scope=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, server)
        _argIndex = 2
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 3
        _stmt.bindText(_argIndex, scope)
        val _columnIndexOfServer: Int = getColumnIndexOrThrow(_stmt, "server")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfShadowJson: Int = getColumnIndexOrThrow(_stmt, "shadowJson")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfLocalEditSequence: Int = getColumnIndexOrThrow(_stmt, "localEditSequence")
        val _columnIndexOfSyncEnabled: Int = getColumnIndexOrThrow(_stmt, "syncEnabled")
        val _result: MutableList<CloudSyncShadow> = mutableListOf<CloudSyncShadow>()
        while (_stmt.step()) {
          val _item: CloudSyncShadow
          val _tmpServer: String
          _tmpServer = _stmt.getText(_columnIndexOfServer)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpShadowJson: String?
          if (_stmt.isNull(_columnIndexOfShadowJson)) {
            _tmpShadowJson = null
          } else {
            _tmpShadowJson = _stmt.getText(_columnIndexOfShadowJson)
          }
          val _tmpRevision: String?
          if (_stmt.isNull(_columnIndexOfRevision)) {
            _tmpRevision = null
          } else {
            _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          }
          val _tmpGeneration: String?
          if (_stmt.isNull(_columnIndexOfGeneration)) {
            _tmpGeneration = null
          } else {
            _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
          }
          val _tmpLocalEditSequence: Long
          _tmpLocalEditSequence = _stmt.getLong(_columnIndexOfLocalEditSequence)
          val _tmpSyncEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSyncEnabled).toInt()
          _tmpSyncEnabled = _tmp != 0
          _item = CloudSyncShadow(_tmpServer, _tmpAccountId, _tmpScope, _tmpEntityType, _tmpEntityId,
              _tmpShadowJson, _tmpRevision, _tmpGeneration, _tmpLocalEditSequence, _tmpSyncEnabled)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads one outbox row by operationId, whatever its state, or returns null when none exists.
   */
  public override suspend fun operation(operationId: String): CloudSyncOperation? {
    val _sql: String = "SELECT * FROM cloud_sync_outbox WHERE operationId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, operationId)
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfServer: Int = getColumnIndexOrThrow(_stmt, "server")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfBaseRevision: Int = getColumnIndexOrThrow(_stmt, "baseRevision")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfPayloadDigest: Int = getColumnIndexOrThrow(_stmt, "payloadDigest")
        val _columnIndexOfLocalEditSequence: Int = getColumnIndexOrThrow(_stmt, "localEditSequence")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReceiptJson: Int = getColumnIndexOrThrow(_stmt, "receiptJson")
        val _result: CloudSyncOperation?
        if (_stmt.step()) {
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpServer: String
          _tmpServer = _stmt.getText(_columnIndexOfServer)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpBaseRevision: String?
          if (_stmt.isNull(_columnIndexOfBaseRevision)) {
            _tmpBaseRevision = null
          } else {
            _tmpBaseRevision = _stmt.getText(_columnIndexOfBaseRevision)
          }
          // generation, payloadJson, payloadDigest and state are read as non-null text, matching
          // how the insert adapter binds them.
          val _tmpGeneration: String
          _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpPayloadDigest: String
          _tmpPayloadDigest = _stmt.getText(_columnIndexOfPayloadDigest)
          val _tmpLocalEditSequence: Long
          _tmpLocalEditSequence = _stmt.getLong(_columnIndexOfLocalEditSequence)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpReceiptJson: String?
          if (_stmt.isNull(_columnIndexOfReceiptJson)) {
            _tmpReceiptJson = null
          } else {
            _tmpReceiptJson = _stmt.getText(_columnIndexOfReceiptJson)
          }
          _result = CloudSyncOperation(_tmpOperationId, _tmpServer, _tmpAccountId, _tmpScope,
              _tmpEntityType, _tmpEntityId, _tmpBaseRevision, _tmpGeneration, _tmpPayloadJson,
              _tmpPayloadDigest, _tmpLocalEditSequence, _tmpState, _tmpReceiptJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The whole outbox for one scope in edit order. operationId breaks ties, so rows with equal
   * sequence keep a stable order. Rows (5,"b"), (5,"a"), (3,"z") come back as (3,"z"), (5,"a"),
   * (5,"b").
   */
  public override suspend fun operations(
    server: String,
    accountId: String,
    scope: String,
  ): List<CloudSyncOperation> {
    val _sql: String = "SELECT * FROM cloud_sync_outbox WHERE server=? AND accountId=? AND scope=? ORDER BY localEditSequence, operationId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, server)
        _argIndex = 2
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 3
        _stmt.bindText(_argIndex, scope)
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfServer: Int = getColumnIndexOrThrow(_stmt, "server")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfBaseRevision: Int = getColumnIndexOrThrow(_stmt, "baseRevision")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfPayloadDigest: Int = getColumnIndexOrThrow(_stmt, "payloadDigest")
        val _columnIndexOfLocalEditSequence: Int = getColumnIndexOrThrow(_stmt, "localEditSequence")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReceiptJson: Int = getColumnIndexOrThrow(_stmt, "receiptJson")
        val _result: MutableList<CloudSyncOperation> = mutableListOf<CloudSyncOperation>()
        while (_stmt.step()) {
          val _item: CloudSyncOperation
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpServer: String
          _tmpServer = _stmt.getText(_columnIndexOfServer)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpBaseRevision: String?
          if (_stmt.isNull(_columnIndexOfBaseRevision)) {
            _tmpBaseRevision = null
          } else {
            _tmpBaseRevision = _stmt.getText(_columnIndexOfBaseRevision)
          }
          val _tmpGeneration: String
          _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpPayloadDigest: String
          _tmpPayloadDigest = _stmt.getText(_columnIndexOfPayloadDigest)
          val _tmpLocalEditSequence: Long
          _tmpLocalEditSequence = _stmt.getLong(_columnIndexOfLocalEditSequence)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpReceiptJson: String?
          if (_stmt.isNull(_columnIndexOfReceiptJson)) {
            _tmpReceiptJson = null
          } else {
            _tmpReceiptJson = _stmt.getText(_columnIndexOfReceiptJson)
          }
          _item = CloudSyncOperation(_tmpOperationId, _tmpServer, _tmpAccountId, _tmpScope,
              _tmpEntityType, _tmpEntityId, _tmpBaseRevision, _tmpGeneration, _tmpPayloadJson,
              _tmpPayloadDigest, _tmpLocalEditSequence, _tmpState, _tmpReceiptJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Oldest row still in 'pending' for the scope, using the same order as operations. Rows in
   * 'sending' or 'receipted' are skipped, and the result is null when nothing is pending.
   */
  public override suspend fun nextPending(
    server: String,
    accountId: String,
    scope: String,
  ): CloudSyncOperation? {
    val _sql: String = "SELECT * FROM cloud_sync_outbox WHERE server=? AND accountId=? AND scope=? AND state='pending' ORDER BY localEditSequence, operationId LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, server)
        _argIndex = 2
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 3
        _stmt.bindText(_argIndex, scope)
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfServer: Int = getColumnIndexOrThrow(_stmt, "server")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfBaseRevision: Int = getColumnIndexOrThrow(_stmt, "baseRevision")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfPayloadDigest: Int = getColumnIndexOrThrow(_stmt, "payloadDigest")
        val _columnIndexOfLocalEditSequence: Int = getColumnIndexOrThrow(_stmt, "localEditSequence")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReceiptJson: Int = getColumnIndexOrThrow(_stmt, "receiptJson")
        val _result: CloudSyncOperation?
        if (_stmt.step()) {
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpServer: String
          _tmpServer = _stmt.getText(_columnIndexOfServer)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpBaseRevision: String?
          if (_stmt.isNull(_columnIndexOfBaseRevision)) {
            _tmpBaseRevision = null
          } else {
            _tmpBaseRevision = _stmt.getText(_columnIndexOfBaseRevision)
          }
          val _tmpGeneration: String
          _tmpGeneration = _stmt.getText(_columnIndexOfGeneration)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpPayloadDigest: String
          _tmpPayloadDigest = _stmt.getText(_columnIndexOfPayloadDigest)
          val _tmpLocalEditSequence: Long
          _tmpLocalEditSequence = _stmt.getLong(_columnIndexOfLocalEditSequence)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpReceiptJson: String?
          if (_stmt.isNull(_columnIndexOfReceiptJson)) {
            _tmpReceiptJson = null
          } else {
            _tmpReceiptJson = _stmt.getText(_columnIndexOfReceiptJson)
          }
          _result = CloudSyncOperation(_tmpOperationId, _tmpServer, _tmpAccountId, _tmpScope,
              _tmpEntityType, _tmpEntityId, _tmpBaseRevision, _tmpGeneration, _tmpPayloadJson,
              _tmpPayloadDigest, _tmpLocalEditSequence, _tmpState, _tmpReceiptJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears, within one kind, both the row holding this local id and any row holding this uuid.
   * With kind 'tag', localId 7 and uuid U, it deletes (tag,7,X) and (tag,3,U) but keeps
   * (marker,7,U).
   */
  protected override suspend fun removeReviewedMappings(
    kind: String,
    localId: Long,
    uuid: String,
  ): Unit {
    val _sql: String = "DELETE FROM sync_local_identities WHERE kind=? AND (localId=? OR uuid=?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, kind)
        _argIndex = 2
        _stmt.bindLong(_argIndex, localId)
        _argIndex = 3
        _stmt.bindText(_argIndex, uuid)
        // Executes the delete. The number of rows removed is not returned, and no matching rows is
        // not an error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same two-sided delete as removeReviewedMappings, fixed to kind 'marker'.
   */
  protected override suspend fun removeRestoredMarkerMappings(uuid: String, localId: Long): Unit {
    val _sql: String = "DELETE FROM sync_local_identities WHERE kind='marker' AND (uuid=? OR localId=?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuid)
        _argIndex = 2
        _stmt.bindLong(_argIndex, localId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same two-sided delete, fixed to kind 'tag'.
   */
  protected override suspend fun removeRestoredTagMappings(uuid: String, localId: Long): Unit {
    val _sql: String = "DELETE FROM sync_local_identities WHERE kind='tag' AND (uuid=? OR localId=?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuid)
        _argIndex = 2
        _stmt.bindLong(_argIndex, localId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Adds one to the scope's nextSequence and returns the changed-row count, not the new value. A
   * binding at 41 becomes 42 and the call returns 1. It returns 0 when no binding row exists or
   * the counter is already at its ceiling.
   */
  protected override suspend fun incrementSequence(
    server: String,
    accountId: String,
    scope: String,
  ): Int {
    // 9223372036854775807 is Long.MAX_VALUE. Requiring nextSequence to be below it stops the +1
    // from leaving the 64-bit range; the row is left as is and 0 rows change.
    val _sql: String = "UPDATE cloud_sync_bindings SET nextSequence=nextSequence+1 WHERE server=? AND accountId=? AND scope=? AND nextSequence<9223372036854775807"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, server)
        _argIndex = 2
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 3
        _stmt.bindText(_argIndex, scope)
        _stmt.step()
        // Reads SQLite's count of rows changed by the statement just run on this connection. It
        // must follow step() and use the same connection to refer to this UPDATE.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves one operation from 'pending' to 'sending' and returns 1 only when this call made that
   * change. An operation already sending or receipted, or a missing id, gives 0.
   */
  public override suspend fun markSending(operationId: String): Int {
    val _sql: String = "UPDATE cloud_sync_outbox SET state='sending' WHERE operationId=? AND state='pending'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, operationId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets any state string the caller gives, but never touches a row already in 'receipted'. The
   * result is 0 for such a row or an unknown id, and 1 otherwise.
   */
  protected override suspend fun updateState(operationId: String, state: String): Int {
    val _sql: String = "UPDATE cloud_sync_outbox SET state=? WHERE operationId=? AND state!='receipted'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, state)
        _argIndex = 2
        _stmt.bindText(_argIndex, operationId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Records the receipt and marks the row 'receipted' only when the stored payloadDigest matches
   * and no different receipt is already stored. Repeating the same receipt returns 1 again, a
   * different one returns 0, and the current state is not checked.
   */
  public override suspend fun markReceipted(
    operationId: String,
    payloadDigest: String,
    receiptJson: String,
  ): Int {
    val _sql: String = "UPDATE cloud_sync_outbox SET state='receipted',receiptJson=? WHERE operationId=? AND payloadDigest=? AND (receiptJson IS NULL OR receiptJson=?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // receiptJson is bound twice: at index 1 as the value written, and at index 4 for the
        // equality test that allows an identical repeat.
        _stmt.bindText(_argIndex, receiptJson)
        _argIndex = 2
        _stmt.bindText(_argIndex, operationId)
        _argIndex = 3
        _stmt.bindText(_argIndex, payloadDigest)
        _argIndex = 4
        _stmt.bindText(_argIndex, receiptJson)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every 'sending' row of one scope to 'pending' and reports how many moved. With two
   * rows sending and one receipted, it returns 2 and the receipted row is unchanged.
   */
  public override suspend fun recoverInterruptedSends(
    server: String,
    accountId: String,
    scope: String,
  ): Int {
    val _sql: String = "UPDATE cloud_sync_outbox SET state='pending' WHERE server=? AND accountId=? AND scope=? AND state='sending'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, server)
        _argIndex = 2
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 3
        _stmt.bindText(_argIndex, scope)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the type converters this DAO needs. There are none, because every field is bound as
   * text, a long or a 0/1 integer.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
