/*
 * Guards the song library against loss by keeping a private backup file and a copy in the public
 * Downloads/PitchPlay folder, and restores from them when the library is found empty. onAppStart
 * tries sources in a fixed order: a pending restore file, the private backup, then the newest
 * public copy. It stops at the first restore that succeeds and rewrites both backups only when
 * real songs remain. Each restore goes through BackupManager.prepareRestoreFromJson and
 * finishRestore, and empty restores are refused. Failures are logged and become false or a skipped
 * write, while coroutine cancellation is always rethrown.
 */
package com.evrario.pitchplay.data.backup

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.AtomicFile
import android.util.Log
import com.evrario.pitchplay.data.repo.SongRepository
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException

private const val TAG = "LibrarySurvival"

/**
 * Survival net for the song library.
 *
 * Keeps two complete backups: one in app-private storage and one best-effort public copy in
 * Downloads. On launch, if the library is empty while backups still exist, the library is
 * restored automatically.
 */
class LibrarySurvival(
    private val context: Context,
    private val repo: SongRepository,
    private val backupManager: BackupManager,
) {
    /**
     * Computed on each access; both files live in the app-private filesDir.
     */
    private val privateBackupFile: File
        get() = File(context.filesDir, LibraryBackup.AUTO_BACKUP_FILE)

    private val pendingRestoreFile: File
        get() = File(context.filesDir, LibraryBackup.PENDING_RESTORE_FILE)

    /**
     * Run on app start. Restores from backup when the local library is empty but backups
     * exist, then refreshes the backups.
     */
    suspend fun onAppStart() {
        // Only a library with no songs, or only the placeholder, starts recovery.
        val songIds = repo.getAllSongs().map { it.id }
        if (LibraryBackup.isLibraryMissing(songIds)) recoverMissingLibrary()

        val currentSongIds = repo.getAllSongs().map { it.id }
        // If restore failed/empty, do not overwrite backups with an empty library.
        if (LibraryBackup.isLibraryMissing(currentSongIds)) return

        writeBackups()
    }

    private suspend fun recoverMissingLibrary() {
        val pending = pendingRestoreFile
        val privateBackup = privateBackupFile
        // The pending file is deleted only after it restores. On failure it stays, and the private
        // and public backups are tried next.
        if (pending.isFile) {
            if (restoreFromFile(pending)) {
                pending.delete()
                return
            }
        }
        // The atomic read is also tried when only the .bak companion exists, leaving it to
        // AtomicFile to read what remains.
        if (privateBackup.isFile || File(privateBackup.path + BACKUP_BAK_SUFFIX).isFile) {
            if (restoreFromFile(privateBackup, atomic = true)) return
        }
        if (!restoreFromPublicBackup()) Log.i(TAG, "No usable library backup found")
    }

    /**
     * Returns true only when finishRestore completes. A backup with zero songs returns false
     * before any write, and parse or database errors are logged and return false.
     */
    private suspend fun restoreFromFile(file: File, atomic: Boolean = false): Boolean {
        return try {
            val json = if (atomic) AtomicFile(file).openRead()
                .bufferedReader()
                .use { it.readText() } else file.readText()
            val preview = backupManager.prepareRestoreFromJson(json)
            if (preview.songCount <= 0) {
                Log.w(TAG, "Backup ${file.name} contained no songs")
                return false
            }
            backupManager.finishRestore(preview, clearExisting = true, allowEmptyRestore = false)
            Log.i(TAG, "Restored ${preview.songCount} songs from ${file.name}")
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.e(TAG, "Restore from ${file.name} failed", e)
            false
        }
    }

    private suspend fun restoreFromPublicBackup(): Boolean {
        return try {
            val uri = findPublicBackupUri() ?: return false
            val json = context.contentResolver.openInputStream(uri)
                ?.bufferedReader()
                ?.use { it.readText() }
                ?: return false
            val preview = backupManager.prepareRestoreFromJson(json)
            if (preview.songCount <= 0) return false
            backupManager.finishRestore(preview, clearExisting = true, allowEmptyRestore = false)
            Log.i(TAG, "Restored ${preview.songCount} songs from public backup")
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.e(TAG, "Public backup restore failed", e)
            false
        }
    }

    /**
     * The private file is written through AtomicFile: finishWrite commits the new content, and
     * failWrite discards it so the previous backup survives a failed write. The public copy is
     * written only after the private one succeeds.
     */
    private suspend fun writeBackups() {
        try {
            val json = backupManager.buildBackupJson()
            val privateFile = privateBackupFile
            val atomic = AtomicFile(privateFile)
            val stream = atomic.startWrite()
            try {
                stream.write(json.toByteArray())
                atomic.finishWrite(stream)
            } catch (e: Throwable) {
                atomic.failWrite(stream)
                throw e
            }
            writePublicBackup(json)
            Log.i(TAG, "Wrote library backups (${json.length} chars)")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.e(TAG, "Writing library backups failed", e)
        }
    }

    private fun findPublicBackupUri(): Uri? {
        return queryPublicBackupUri()
    }

    private fun queryPublicBackupUri(): Uri? {
        // MediaStore.Downloads exists only from API 29, so older devices have no public copy.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return try {
            val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL)
            // Matches the fixed display name or the UUID-suffixed names that writePublicBackup
            // creates, only inside Downloads/PitchPlay/ and only once published (IS_PENDING 0).
            // Sorting by _ID descending puts the highest id first.
            val selection = "(${MediaStore.Downloads.DISPLAY_NAME}=? OR " +
                "${MediaStore.Downloads.DISPLAY_NAME} LIKE ?) AND " +
                "${MediaStore.Downloads.RELATIVE_PATH}=? AND " +
                "${MediaStore.Downloads.IS_PENDING}=0"
            val args = arrayOf(
                LibraryBackup.PUBLIC_BACKUP_DISPLAY_NAME,
                "pitchplay-library-backup-%.json",
                "${Environment.DIRECTORY_DOWNLOADS}/PitchPlay/",
            )
            context.contentResolver.query(
                collection,
                arrayOf(MediaStore.Downloads._ID),
                selection,
                args,
                "${MediaStore.Downloads._ID} DESC",
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                ContentUris.withAppendedId(collection, cursor.getLong(0))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.w(TAG, "Public backup query failed: ${e.message}")
            null
        }
    }

    @Throws(IOException::class)
    private fun writePublicBackup(json: String) {
        // Writes a fresh entry instead of overwriting. The file is inserted with IS_PENDING 1 so
        // the query skips it, then filled and published, and exactly one updated row is required.
        // Any failure deletes the new entry and leaves the old one in place.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        try {
            val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL)
            val oldUri = queryPublicBackupUri()
            val resolver = context.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, "pitchplay-library-backup-${UUID.randomUUID()}.json")
                put(MediaStore.Downloads.MIME_TYPE, "application/json")
                put(MediaStore.Downloads.IS_PENDING, 1)
                put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/PitchPlay")
            }
            val uri = resolver.insert(collection, values)
            if (uri == null) {
                Log.w(TAG, "MediaStore insert for public backup returned null")
                return
            }
            try {
                context.contentResolver.openOutputStream(uri, "wt")?.use { out ->
                    out.write(json.toByteArray())
                } ?: error("Could not open public backup destination")
                val publish = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
                check(resolver.update(uri, publish, null, null) == 1) { "Could not publish public backup" }
            } catch (e: Throwable) {
                // Drop the unfinished entry before reporting the failure.
                context.contentResolver.delete(uri, null, null)
                throw e
            }
            // The previous copy was looked up before the insert and is deleted only after the new
            // one is published, so an existing copy is never removed before its replacement.
            oldUri?.let { resolver.delete(it, null, null) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.w(TAG, "Public backup write failed: ${e.message}")
        }
    }

    companion object {
        private const val BACKUP_BAK_SUFFIX = ".bak"
    }
}
