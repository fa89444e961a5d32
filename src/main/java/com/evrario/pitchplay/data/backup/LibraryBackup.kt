package com.evrario.pitchplay.data.backup

/**
 * File names for library snapshots and the checks that decide whether, and from where, a library
 * should be restored.
 */
object LibraryBackup {
    /** Display name of the publicly stored backup. */
    const val PUBLIC_BACKUP_DISPLAY_NAME = "pitchplay-library-backup.json"

    /** File name of the automatic backup. */
    const val AUTO_BACKUP_FILE = "library-backup.json"

    /** File name of a staged restore waiting to be applied. */
    const val PENDING_RESTORE_FILE = "pending-library-restore.json"

    /** The placeholder song's stable id; a library of only this one counts as empty. */
    const val DUMMY_SONG_ID = "dummy0000001"

    /**
     * True when a library is "empty" for restore purposes: no songs, or only the placeholder song.
     */
    fun isLibraryMissing(songIds: Collection<String>): Boolean =
        songIds.isEmpty() || songIds.all { it == DUMMY_SONG_ID }

    /** Picks the first available source in order: pending, automatic, public; null if none exists. */
    fun chooseRestoreSource(
        pendingExists: Boolean,
        autoExists: Boolean,
        publicAvailable: Boolean,
    ): RestoreSource? = when {
        // Order matters: a staged pending restore outranks the automatic backup, which outranks
        // the public copy, so the first true flag decides even when several sources exist.
        pendingExists -> RestoreSource.Pending
        autoExists -> RestoreSource.Auto
        publicAvailable -> RestoreSource.Public
        else -> null
    }
}
