package com.evrario.pitchplay.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.util.UUID

/**
 * Raising version requires a matching Migration added to get(). exportSchema is off, so no schema
 * file records the change.
 */
@Database(
    entities = [Song::class, Tag::class, SongTag::class, SyncDevice::class, JumpPoint::class,
                CloudSyncBinding::class, CloudSyncShadow::class,
                CloudSyncOperation::class, SyncLocalIdentity::class],
    version = 8,
    exportSchema = false,
)
abstract class PitchPlayDatabase : RoomDatabase() {

    abstract fun songDao(): SongDao
    abstract fun tagDao(): TagDao
    abstract fun syncDeviceDao(): SyncDeviceDao
    abstract fun jumpPointDao(): JumpPointDao
    abstract fun cloudSyncDao(): CloudSyncDao

    companion object {
        @Volatile
        private var INSTANCE: PitchPlayDatabase? = null

        /** v2: add the optional `video_path` column. */
        val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The column is nullable, so existing rows need no default.
                db.execSQL("ALTER TABLE songs ADD COLUMN video_path TEXT")
            }
        }

        /**
         * v3: add a sort order. Existing rows are numbered newest-first by
         * `added_at`.
         */
        val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite will not add a NOT NULL column without a default, so DEFAULT 0 fills
                // existing rows before the UPDATE renumbers them.
                db.execSQL(
                    "ALTER TABLE songs ADD COLUMN sort_order INTEGER NOT NULL DEFAULT 0"
                )
                // A row's sort_order is the number of rows added strictly later, so the newest
                // gets 0. For example, rows added at 10, 20 and 30 get 2, 1 and 0. Rows with equal
                // added_at share a number.
                db.execSQL(
                    """
                    UPDATE songs SET sort_order = (
                        SELECT COUNT(*) FROM songs AS s2
                        WHERE s2.added_at > songs.added_at
                    )
                    """.trimIndent()
                )
            }
        }

        /**
         * v4: add last_modified_at on songs, and create the sync_devices table.
         *
         * The CREATE TABLE statement must match Room's generated schema exactly —
         * use the same column order and nullability as the @Entity annotation.
         * Mismatches cause Room to throw an IllegalStateException at startup.
         */
        val MIGRATION_3_4: Migration = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // New nullable column on songs for modification tracking.
                db.execSQL(
                    "ALTER TABLE songs ADD COLUMN last_modified_at INTEGER DEFAULT NULL"
                )
                // New table for per-device last-sync records.
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS sync_devices (
    id TEXT NOT NULL PRIMARY KEY,
    nickname TEXT NOT NULL,
    last_sync_at INTEGER
)"""
                )
            }
        }

        /**
         * v5: create the jump_points table for marker/jump-point support.
         */
        val MIGRATION_4_5: Migration = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS jump_points (
    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    song_id TEXT NOT NULL,
    position_ms INTEGER NOT NULL,
    label TEXT NOT NULL DEFAULT '',
    FOREIGN KEY(song_id) REFERENCES songs(id) ON DELETE CASCADE
)"""
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_jump_points_song_id ON jump_points(song_id)"
                )
            }
        }

        /**
         * v6: add per-song playback speed. Mirrors v1→v2 —
         * one `ALTER TABLE songs ADD COLUMN` with a NOT NULL default so
         * existing rows backfill to 100 (normal speed).
         */
        val MIGRATION_5_6: Migration = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE songs ADD COLUMN speed_percent INTEGER NOT NULL DEFAULT 100"
                )
            }
        }

        /**
         * v7: add per-song metronome defaults (BPM + time signature). Two
         * ALTERs matching the [Song] entity columns; existing rows backfill
         * to 120 BPM / 4/4.
         */
        val MIGRATION_6_7: Migration = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE songs ADD COLUMN metronome_bpm INTEGER NOT NULL DEFAULT 120"
                )
                db.execSQL(
                    "ALTER TABLE songs ADD COLUMN metronome_time_sig TEXT NOT NULL DEFAULT '4/4'"
                )
            }
        }

        /**
         * v8: create the local sync identity and cloud sync tables. Existing
         * jump points and tags each get a stable UUID, plus one installation UUID.
         */
        val MIGRATION_7_8: Migration = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Each identity is keyed by (kind, localId): INSERT OR IGNORE + that
                // composite PK makes an interrupted migration resume-stable, and the
                // UNIQUE uuid index keeps two rows from sharing a sync identifier.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS sync_local_identities (kind TEXT NOT NULL, localId INTEGER NOT NULL, uuid TEXT NOT NULL, PRIMARY KEY(kind, localId))",
                )
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_sync_local_identities_uuid ON sync_local_identities(uuid)",
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS cloud_sync_bindings (server TEXT NOT NULL, accountId TEXT NOT NULL, scope TEXT NOT NULL, generation TEXT, revision TEXT, nextSequence INTEGER NOT NULL, PRIMARY KEY(server, accountId, scope))",
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS cloud_sync_shadows (server TEXT NOT NULL, accountId TEXT NOT NULL, scope TEXT NOT NULL, entityType TEXT NOT NULL, entityId TEXT NOT NULL, shadowJson TEXT, revision TEXT, generation TEXT, localEditSequence INTEGER NOT NULL, syncEnabled INTEGER NOT NULL, PRIMARY KEY(server, accountId, scope, entityType, entityId))",
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS cloud_sync_outbox (operationId TEXT NOT NULL, server TEXT NOT NULL, accountId TEXT NOT NULL, scope TEXT NOT NULL, entityType TEXT NOT NULL, entityId TEXT NOT NULL, baseRevision TEXT, generation TEXT NOT NULL, payloadJson TEXT NOT NULL, payloadDigest TEXT NOT NULL, localEditSequence INTEGER NOT NULL, state TEXT NOT NULL, receiptJson TEXT, PRIMARY KEY(operationId))",
                )
                // The column order lets rows for one binding and state be read from the index in
                // localEditSequence order.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_cloud_sync_outbox_server_accountId_scope_state_localEditSequence ON cloud_sync_outbox(server, accountId, scope, state, localEditSequence)",
                )
                // jump_points rows are recorded under the kind "marker", not "jump_point".
                for ((kindName, table) in listOf(
                    "marker" to "jump_points",
                    "tag" to "tags",
                )) {
                    // Each existing jump point and tag gets a fresh random UUID. OR IGNORE leaves
                    // any row already present for that (kind, localId) unchanged, so a rerun never
                    // reassigns an identifier.
                    db.query("SELECT id FROM $table").use { cursor ->
                        while (cursor.moveToNext()) {
                            db.execSQL(
                                "INSERT OR IGNORE INTO sync_local_identities(kind, localId, uuid) VALUES (?, ?, ?)",
                                arrayOf(kindName, cursor.getLong(0), UUID.randomUUID().toString()),
                            )
                        }
                    }
                }
                // localId 0 is the fixed key for the single installation row, and OR IGNORE keeps
                // it to one.
                db.execSQL(
                    "INSERT OR IGNORE INTO sync_local_identities(kind, localId, uuid) VALUES ('installation', 0, ?)",
                    arrayOf(UUID.randomUUID().toString()),
                )
            }
        }

        fun get(context: Context): PitchPlayDatabase {
            // Double-checked locking: the @Volatile read skips the lock once built, and the second
            // check inside stops two threads from each building a database.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    // Using applicationContext keeps the singleton from holding an Activity alive.
                    val db = Room.databaseBuilder(
                        context.applicationContext,
                        PitchPlayDatabase::class.java,
                        "pitchplay.db",
                    )
                        .addMigrations(
                            MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4,
                            MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7,
                            MIGRATION_7_8,
                        )
                        .build()
                    INSTANCE = db
                    db
                }
            }
        }

        /**
         * Close and clear the singleton so a subsequent [get] opens the
         * on-disk file fresh.
         */
        fun closeAndClear() {
            // This takes the same lock as get, so it cannot interleave with a get that is building
            // the database. With no instance it does nothing.
            synchronized(this) {
                INSTANCE?.close()
                INSTANCE = null
            }
        }
    }
}
