/*
 * Implements the app's Room database: it creates, checks and clears a SQLite schema of nine app
 * tables and hands out one DAO instance per DAO type. Room calls createOpenDelegate, and the
 * returned delegate builds the tables on a new file, turns on foreign keys at each open, and on an
 * existing file compares each table's live shape with the expected one before use. The same nine
 * table names appear in createAllTables, dropAllTables, createInvalidationTracker and
 * clearAllTables. A table that is added or renamed must therefore change in all four places and in
 * onValidateSchema. Each DAO accessor builds its implementation on the first call and reuses it
 * afterwards.
 */
package com.evrario.pitchplay.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/** The Kotlin facade of androidx.sqlite's execSQL, which Java sees as the class SQLite. */
private object SQLite {
  /**
   * Forwards to the androidx.sqlite extension on the connection, so every schema statement in the
   * delegate goes through this one call with the connection passed first.
   */
  fun execSQL(connection: SQLiteConnection, sql: String) = connection.execSQL(sql)
}

/**
 * Extends PitchPlayDatabase and supplies the schema, validation, invalidation and DAO wiring that
 * the Room base class calls during open and use.
 */
internal class PitchPlayDatabase_Impl : PitchPlayDatabase() {
  /**
   * Kotlin's lazy defaults to synchronized initialization, so concurrent first calls still produce
   * a single SongDao_Impl bound to this database.
   */
  private val _songDao: Lazy<SongDao> = lazy {
    SongDao_Impl(this)
  }

  /**
   * Same pattern as the song DAO: built once on first access and cached for the life of this
   * database object.
   */
  private val _tagDao: Lazy<TagDao> = lazy {
    TagDao_Impl(this)
  }

  /**
   * Built once on first access; every later call to syncDeviceDao returns this same instance.
   */
  private val _syncDeviceDao: Lazy<SyncDeviceDao> = lazy {
    SyncDeviceDao_Impl(this)
  }

  /**
   * Built once on first access; the JumpPointDao_Impl receives this database as its only argument.
   */
  private val _jumpPointDao: Lazy<JumpPointDao> = lazy {
    JumpPointDao_Impl(this)
  }

  /**
   * Built once on first access; the CloudSyncDao_Impl receives this database as its only argument.
   */
  private val _cloudSyncDao: Lazy<CloudSyncDao> = lazy {
    CloudSyncDao_Impl(this)
  }

  /**
   * Returns the delegate that Room drives while opening a connection: create or migrate, validate,
   * then onOpen.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The 8 is the schema version. The first hash string must equal the value that createAllTables
    // writes into room_master_table, so the two literals must change together.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(8,
        "2f014ccbad6aa299974c9f917873ba8e", "e9bc8721bfed454aaf899fe4c471f426") {
      // Runs on an empty database. Because of IF NOT EXISTS, repeating a statement is harmless.
      // Columns with DEFAULT clauses here need matching default strings in onValidateSchema, or
      // validation fails.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The primary key is the TEXT id, so song rows are keyed by a caller-supplied string
        // rather than an auto-assigned rowid. Several settings columns carry defaults, such as a
        // speed of 100 and a metronome of 120 in 4/4.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `songs` (`id` TEXT NOT NULL, `url` TEXT NOT NULL, `title` TEXT NOT NULL, `artist` TEXT, `duration_sec` INTEGER NOT NULL, `pitch_semitones` INTEGER NOT NULL DEFAULT 0, `speed_percent` INTEGER NOT NULL DEFAULT 100, `metronome_bpm` INTEGER NOT NULL DEFAULT 120, `metronome_time_sig` TEXT NOT NULL DEFAULT '4/4', `audio_path` TEXT NOT NULL, `lyrics` TEXT, `lyrics_source` TEXT NOT NULL DEFAULT 'none', `added_at` INTEGER NOT NULL, `last_played_at` INTEGER, `play_count` INTEGER NOT NULL DEFAULT 0, `video_path` TEXT, `sort_order` INTEGER NOT NULL DEFAULT 0, `last_modified_at` INTEGER, PRIMARY KEY(`id`))")
        // AUTOINCREMENT keeps SQLite from reusing the ids of deleted tags.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `tags` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL)")
        // The unique index rejects a second tag with the same name; onValidateSchema expects it
        // with unique set to true.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_tags_name` ON `tags` (`name`)")
        // A join table with a composite key of song_id then tag_id, so a song holds each tag at
        // most once. Deleting a song or a tag cascades to its links, but only while foreign keys
        // are on (see onOpen).
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `song_tags` (`song_id` TEXT NOT NULL, `tag_id` INTEGER NOT NULL, PRIMARY KEY(`song_id`, `tag_id`), FOREIGN KEY(`song_id`) REFERENCES `songs`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`tag_id`) REFERENCES `tags`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // The composite key already leads with song_id, so this index covers lookups by tag_id
        // alone.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_song_tags_tag_id` ON `song_tags` (`tag_id`)")
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `sync_devices` (`id` TEXT NOT NULL, `nickname` TEXT NOT NULL, `last_sync_at` INTEGER, PRIMARY KEY(`id`))")
        // Each jump point belongs to one song and is removed with it through ON DELETE CASCADE.
        // The id is AUTOINCREMENT, as in tags.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `jump_points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `song_id` TEXT NOT NULL, `position_ms` INTEGER NOT NULL, `label` TEXT NOT NULL DEFAULT '', FOREIGN KEY(`song_id`) REFERENCES `songs`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_jump_points_song_id` ON `jump_points` (`song_id`)")
        // Keyed by the pair of kind and localId, while the unique uuid index below means no uuid
        // can map to two local rows.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `sync_local_identities` (`kind` TEXT NOT NULL, `localId` INTEGER NOT NULL, `uuid` TEXT NOT NULL, PRIMARY KEY(`kind`, `localId`))")
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_sync_local_identities_uuid` ON `sync_local_identities` (`uuid`)")
        // One row per combination of server, accountId and scope. generation and revision may be
        // null, but nextSequence is always set.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `cloud_sync_bindings` (`server` TEXT NOT NULL, `accountId` TEXT NOT NULL, `scope` TEXT NOT NULL, `generation` TEXT, `revision` TEXT, `nextSequence` INTEGER NOT NULL, PRIMARY KEY(`server`, `accountId`, `scope`))")
        // The five-column key starts with the same three columns as cloud_sync_bindings, yet no
        // foreign key links the two tables, so deleting a binding leaves its shadow rows in place.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `cloud_sync_shadows` (`server` TEXT NOT NULL, `accountId` TEXT NOT NULL, `scope` TEXT NOT NULL, `entityType` TEXT NOT NULL, `entityId` TEXT NOT NULL, `shadowJson` TEXT, `revision` TEXT, `generation` TEXT, `localEditSequence` INTEGER NOT NULL, `syncEnabled` INTEGER NOT NULL, PRIMARY KEY(`server`, `accountId`, `scope`, `entityType`, `entityId`))")
        // operationId alone is the key. The outbox rows repeat the binding columns as plain
        // fields, and state and localEditSequence are NOT NULL.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `cloud_sync_outbox` (`operationId` TEXT NOT NULL, `server` TEXT NOT NULL, `accountId` TEXT NOT NULL, `scope` TEXT NOT NULL, `entityType` TEXT NOT NULL, `entityId` TEXT NOT NULL, `baseRevision` TEXT, `generation` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `payloadDigest` TEXT NOT NULL, `localEditSequence` INTEGER NOT NULL, `state` TEXT NOT NULL, `receiptJson` TEXT, PRIMARY KEY(`operationId`))")
        // A SQLite composite index serves equality on any leading run of these columns. It can
        // also order by the next column, so lookups that fix server, accountId, scope and state
        // can read rows in localEditSequence order.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_cloud_sync_outbox_server_accountId_scope_state_localEditSequence` ON `cloud_sync_outbox` (`server`, `accountId`, `scope`, `state`, `localEditSequence`)")
        // Room's bookkeeping table. It is left out of dropAllTables, the invalidation tracker and
        // clearAllTables.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id 42 keeps exactly one identity row. Re-running this
        // step overwrites that row instead of adding another.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2f014ccbad6aa299974c9f917873ba8e')")
      }

      // Drops only the nine app tables. Their indexes go with them in SQLite, and
      // room_master_table is kept.
      public override fun dropAllTables(connection: SQLiteConnection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `songs`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `tags`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `song_tags`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `sync_devices`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `jump_points`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `sync_local_identities`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `cloud_sync_bindings`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `cloud_sync_shadows`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `cloud_sync_outbox`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // SQLite leaves foreign keys off per connection by default. Without this line, the CASCADE
        // rules on song_tags and jump_points would not delete anything.
        SQLite.execSQL(connection, "PRAGMA foreign_keys = ON")
        // Connects the invalidation tracker built in createInvalidationTracker to this connection,
        // so writes to the tracked tables can reach observers.
        internalInitInvalidationTracker(connection)
      }

      // Removes Room's FTS sync triggers before any migration runs. This schema declares no FTS
      // tables, and the shadow table map in createInvalidationTracker is empty.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Nothing extra happens after table creation; the schema and identity row come entirely from
      // createAllTables.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Nothing runs after migrations; onValidateSchema still checks the result before onOpen.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the nine tables in a fixed order and returns on the first mismatch, so the message
      // names one table only. It returns true only when all nine match.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // TableInfo.Column takes, in order: name, declared type, not-null flag, position in the
        // primary key (0 when outside it), default as SQL text, and origin.
        val _columnsSongs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // id has position 1 because it is the sole primary key column of songs.
        _columnsSongs.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("url", TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("artist", TableInfo.Column("artist", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("duration_sec", TableInfo.Column("duration_sec", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Defaults are compared as the SQL literal text read back from SQLite. For example, the
        // "0" here must match DEFAULT 0 in createAllTables.
        _columnsSongs.put("pitch_semitones", TableInfo.Column("pitch_semitones", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("speed_percent", TableInfo.Column("speed_percent", "INTEGER", true, 0, "100", TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("metronome_bpm", TableInfo.Column("metronome_bpm", "INTEGER", true, 0, "120", TableInfo.CREATED_FROM_ENTITY))
        // Text defaults keep their SQL quotes, so the expected value is '4/4' with the quotes,
        // exactly as written in the CREATE statement.
        _columnsSongs.put("metronome_time_sig", TableInfo.Column("metronome_time_sig", "TEXT", true, 0, "'4/4'", TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("audio_path", TableInfo.Column("audio_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("lyrics", TableInfo.Column("lyrics", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("lyrics_source", TableInfo.Column("lyrics_source", "TEXT", true, 0, "'none'", TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("added_at", TableInfo.Column("added_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("last_played_at", TableInfo.Column("last_played_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("play_count", TableInfo.Column("play_count", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("video_path", TableInfo.Column("video_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("sort_order", TableInfo.Column("sort_order", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("last_modified_at", TableInfo.Column("last_modified_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSongs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSongs: MutableSet<TableInfo.Index> = mutableSetOf()
        // songs declares no foreign keys and no indexes, so both sets stay empty. An index added
        // to songs in the database would then show up as a mismatch.
        val _infoSongs: TableInfo = TableInfo("songs", _columnsSongs, _foreignKeysSongs, _indicesSongs)
        // Reads the table's actual columns, foreign keys and indexes from the open connection for
        // comparison.
        val _existingSongs: TableInfo = read(connection, "songs")
        // TableInfo equality compares name, columns, foreign keys and indexes. Any single
        // difference fails the open and reports both sides in the message.
        if (!_infoSongs.equals(_existingSongs)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |songs(com.evrario.pitchplay.data.db.Song).
              | Expected:
              |""".trimMargin() + _infoSongs + """
              |
              | Found:
              |""".trimMargin() + _existingSongs)
        }
        // A primary key declared with AUTOINCREMENT still appears as an INTEGER, not-null key
        // column at position 1.
        val _columnsTags: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTags.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTags.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTags: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTags: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index takes name, unique flag, columns and sort orders. Here the unique flag is true to
        // match the CREATE UNIQUE INDEX statement.
        _indicesTags.add(TableInfo.Index("index_tags_name", true, listOf("name"), listOf("ASC")))
        val _infoTags: TableInfo = TableInfo("tags", _columnsTags, _foreignKeysTags, _indicesTags)
        val _existingTags: TableInfo = read(connection, "tags")
        if (!_infoTags.equals(_existingTags)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |tags(com.evrario.pitchplay.data.db.Tag).
              | Expected:
              |""".trimMargin() + _infoTags + """
              |
              | Found:
              |""".trimMargin() + _existingTags)
        }
        // Positions 1 and 2 must follow the PRIMARY KEY(song_id, tag_id) order. Swapping them
        // would fail validation even though the key covers the same columns.
        val _columnsSongTags: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSongTags.put("song_id", TableInfo.Column("song_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongTags.put("tag_id", TableInfo.Column("tag_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSongTags: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // ForeignKey takes the referenced table, the ON DELETE action, the ON UPDATE action, the
        // local columns and the referenced columns. This gives CASCADE on delete and NO ACTION on
        // update, as in the CREATE statement.
        _foreignKeysSongTags.add(TableInfo.ForeignKey("songs", "CASCADE", "NO ACTION", listOf("song_id"), listOf("id")))
        _foreignKeysSongTags.add(TableInfo.ForeignKey("tags", "CASCADE", "NO ACTION", listOf("tag_id"), listOf("id")))
        val _indicesSongTags: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSongTags.add(TableInfo.Index("index_song_tags_tag_id", false, listOf("tag_id"), listOf("ASC")))
        val _infoSongTags: TableInfo = TableInfo("song_tags", _columnsSongTags, _foreignKeysSongTags, _indicesSongTags)
        val _existingSongTags: TableInfo = read(connection, "song_tags")
        if (!_infoSongTags.equals(_existingSongTags)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |song_tags(com.evrario.pitchplay.data.db.SongTag).
              | Expected:
              |""".trimMargin() + _infoSongTags + """
              |
              | Found:
              |""".trimMargin() + _existingSongTags)
        }
        // sync_devices has a TEXT primary key and a nullable last_sync_at, with no keys to other
        // tables and no indexes.
        val _columnsSyncDevices: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncDevices.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncDevices.put("nickname", TableInfo.Column("nickname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncDevices.put("last_sync_at", TableInfo.Column("last_sync_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncDevices: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncDevices: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncDevices: TableInfo = TableInfo("sync_devices", _columnsSyncDevices,
            _foreignKeysSyncDevices, _indicesSyncDevices)
        val _existingSyncDevices: TableInfo = read(connection, "sync_devices")
        if (!_infoSyncDevices.equals(_existingSyncDevices)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sync_devices(com.evrario.pitchplay.data.db.SyncDevice).
              | Expected:
              |""".trimMargin() + _infoSyncDevices + """
              |
              | Found:
              |""".trimMargin() + _existingSyncDevices)
        }
        // jump_points has one outgoing foreign key and one non-unique index, both on song_id.
        val _columnsJumpPoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsJumpPoints.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJumpPoints.put("song_id", TableInfo.Column("song_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJumpPoints.put("position_ms", TableInfo.Column("position_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The expected default for label is the quoted SQL literal from the CREATE statement,
        // compared as text.
        _columnsJumpPoints.put("label", TableInfo.Column("label", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysJumpPoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysJumpPoints.add(TableInfo.ForeignKey("songs", "CASCADE", "NO ACTION", listOf("song_id"), listOf("id")))
        val _indicesJumpPoints: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesJumpPoints.add(TableInfo.Index("index_jump_points_song_id", false, listOf("song_id"), listOf("ASC")))
        val _infoJumpPoints: TableInfo = TableInfo("jump_points", _columnsJumpPoints,
            _foreignKeysJumpPoints, _indicesJumpPoints)
        val _existingJumpPoints: TableInfo = read(connection, "jump_points")
        if (!_infoJumpPoints.equals(_existingJumpPoints)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |jump_points(com.evrario.pitchplay.data.db.JumpPoint).
              | Expected:
              |""".trimMargin() + _infoJumpPoints + """
              |
              | Found:
              |""".trimMargin() + _existingJumpPoints)
        }
        // Positions 1 and 2 follow PRIMARY KEY(kind, localId). uuid stays at 0 and is unique only
        // through its index.
        val _columnsSyncLocalIdentities: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncLocalIdentities.put("kind", TableInfo.Column("kind", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncLocalIdentities.put("localId", TableInfo.Column("localId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncLocalIdentities.put("uuid", TableInfo.Column("uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncLocalIdentities: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncLocalIdentities: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSyncLocalIdentities.add(TableInfo.Index("index_sync_local_identities_uuid", true, listOf("uuid"), listOf("ASC")))
        val _infoSyncLocalIdentities: TableInfo = TableInfo("sync_local_identities",
            _columnsSyncLocalIdentities, _foreignKeysSyncLocalIdentities,
            _indicesSyncLocalIdentities)
        val _existingSyncLocalIdentities: TableInfo = read(connection, "sync_local_identities")
        if (!_infoSyncLocalIdentities.equals(_existingSyncLocalIdentities)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sync_local_identities(com.evrario.pitchplay.data.db.SyncLocalIdentity).
              | Expected:
              |""".trimMargin() + _infoSyncLocalIdentities + """
              |
              | Found:
              |""".trimMargin() + _existingSyncLocalIdentities)
        }
        // The three key columns take positions 1 to 3 in declaration order, matching the composite
        // primary key.
        val _columnsCloudSyncBindings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCloudSyncBindings.put("server", TableInfo.Column("server", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudSyncBindings.put("accountId", TableInfo.Column("accountId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudSyncBindings.put("scope", TableInfo.Column("scope", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudSyncBindings.put("generation", TableInfo.Column("generation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudSyncBindings.put("revision", TableInfo.Column("revision", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudSyncBindings.put("nextSequence", TableInfo.Column("nextSequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCloudSyncBindings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCloudSyncBindings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCloudSyncBindings: TableInfo = TableInfo("cloud_sync_bindings",
            _columnsCloudSyncBindings, _foreignKeysCloudSyncBindings, _indicesCloudSyncBindings)
        val _existingCloudSyncBindings: TableInfo = read(connection, "cloud_sync_bindings")
        if (!_infoCloudSyncBindings.equals(_existingCloudSyncBindings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cloud_sync_bindings(com.evrario.pitchplay.data.db.CloudSyncBinding).
              | Expected:
              |""".trimMargin() + _infoCloudSyncBindings + """
              |
              | Found:
              |""".trimMargin() + _existingCloudSyncBindings)
        }
        // Five key columns at positions 1 to 5. No foreign key to cloud_sync_bindings is expected,
        // matching the CREATE statement.
        val _columnsCloudSyncShadows: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCloudSyncShadows.put("server", TableInfo.Column("server", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudSyncShadows.put("accountId", TableInfo.Column("accountId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudSyncShadows.put("scope", TableInfo.Column("scope", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudSyncShadows.put("entityType", TableInfo.Column("entityType", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudSyncShadows.put("entityId", TableInfo.Column("entityId", "TEXT", true, 5, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudSyncShadows.put("shadowJson", TableInfo.Column("shadowJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudSyncShadows.put("revision", TableInfo.Column("revision", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudSyncShadows.put("generation", TableInfo.Column("generation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudSyncShadows.put("localEditSequence", TableInfo.Column("localEditSequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudSyncShadows.put("syncEnabled", TableInfo.Column("syncEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCloudSyncShadows: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCloudSyncShadows: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCloudSyncShadows: TableInfo = TableInfo("cloud_sync_shadows",
            _columnsCloudSyncShadows, _foreignKeysCloudSyncShadows, _indicesCloudSyncShadows)
        val _existingCloudSyncShadows: TableInfo = read(connection, "cloud_sync_shadows")
        if (!_infoCloudSyncShadows.equals(_existingCloudSyncShadows)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cloud_sync_shadows(com.evrario.pitchplay.data.db.CloudSyncShadow).
              | Expected:
              |""".trimMargin() + _infoCloudSyncShadows + """
              |
              | Found:
              |""".trimMargin() + _existingCloudSyncShadows)
        }
        // Only operationId is in the key. The binding columns have position 0 here even though
        // they are key columns in the other two cloud tables.
        val _columnsCloudSyncOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCloudSyncOutbox.put("operationId", TableInfo.Column("operationId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudSyncOutbox.put("server", TableInfo.Column("server", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudSyncOutbox.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudSyncOutbox.put("scope", TableInfo.Column("scope", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudSyncOutbox.put("entityType", TableInfo.Column("entityType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudSyncOutbox.put("entityId", TableInfo.Column("entityId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudSyncOutbox.put("baseRevision", TableInfo.Column("baseRevision", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudSyncOutbox.put("generation", TableInfo.Column("generation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudSyncOutbox.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudSyncOutbox.put("payloadDigest", TableInfo.Column("payloadDigest", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudSyncOutbox.put("localEditSequence", TableInfo.Column("localEditSequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudSyncOutbox.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudSyncOutbox.put("receiptJson", TableInfo.Column("receiptJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCloudSyncOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCloudSyncOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        // The column list and the five ASC orders must match the CREATE INDEX statement in count
        // and order.
        _indicesCloudSyncOutbox.add(TableInfo.Index("index_cloud_sync_outbox_server_accountId_scope_state_localEditSequence", false, listOf("server", "accountId", "scope", "state", "localEditSequence"), listOf("ASC", "ASC", "ASC", "ASC", "ASC")))
        val _infoCloudSyncOutbox: TableInfo = TableInfo("cloud_sync_outbox", _columnsCloudSyncOutbox,
            _foreignKeysCloudSyncOutbox, _indicesCloudSyncOutbox)
        val _existingCloudSyncOutbox: TableInfo = read(connection, "cloud_sync_outbox")
        if (!_infoCloudSyncOutbox.equals(_existingCloudSyncOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cloud_sync_outbox(com.evrario.pitchplay.data.db.CloudSyncOperation).
              | Expected:
              |""".trimMargin() + _infoCloudSyncOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingCloudSyncOutbox)
        }
        // Reached only after all nine tables compare equal; the null means no error message.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    // Room keeps this delegate and calls its methods each time it opens a connection.
    return _openDelegate
  }

  /**
   * Builds the tracker that tells observers which tables changed, for use with the connection
   * hooked up in onOpen.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps stay empty because the schema has no FTS tables and no views that depend on other
    // tables.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // Every app table is tracked, so writes to any of them can notify observers. room_master_table
    // is not listed.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "songs", "tags", "song_tags",
        "sync_devices", "jump_points", "sync_local_identities", "cloud_sync_bindings",
        "cloud_sync_shadows", "cloud_sync_outbox")
  }

  /**
   * Empties the nine app tables while keeping the schema and room_master_table. The true flag
   * tells the base class that the schema uses foreign keys, which song_tags and jump_points
   * declare.
   */
  public override fun clearAllTables() {
    super.performClear(true, "songs", "tags", "song_tags", "sync_devices", "jump_points",
        "sync_local_identities", "cloud_sync_bindings", "cloud_sync_shadows", "cloud_sync_outbox")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports. The base class
   * reads this map to check which converters the database needs.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(SongDao::class, SongDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TagDao::class, TagDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SyncDeviceDao::class, SyncDeviceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(JumpPointDao::class, JumpPointDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CloudSyncDao::class, CloudSyncDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so the set is always empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * With no auto-migrations declared, this returns an empty list whatever specs are passed in.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the cached lazy instance, so repeated calls share one DAO object per
   * database.
   */
  public override fun songDao(): SongDao = _songDao.value

  public override fun tagDao(): TagDao = _tagDao.value

  public override fun syncDeviceDao(): SyncDeviceDao = _syncDeviceDao.value

  public override fun jumpPointDao(): JumpPointDao = _jumpPointDao.value

  /**
   * Same lazy pattern as the other accessors; the first call builds the CloudSyncDao_Impl.
   */
  public override fun cloudSyncDao(): CloudSyncDao = _cloudSyncDao.value
}
