/*
 * Tests LibrarySurvival.onAppStart, which keeps two copies of the library backup: a private JSON
 * file in filesDir and a public JSON row in MediaStore Downloads. It restores an empty library
 * from, in order, a pending restore file, the private backup, or the public copy. FakeDownloads
 * serves the "media" authority, keeps its rows in memory and backs each row's bytes with streams
 * registered on the shadow content resolver. The tests inspect those rows to see when the public
 * copy is written or replaced.
 */
package com.evrario.pitchplay.data.backup

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.evrario.pitchplay.data.prefs.AppPreferences
import com.evrario.pitchplay.data.repo.Library
import com.evrario.pitchplay.data.repo.downloaded
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** MediaStore's Downloads collection, which Robolectric lacks: rows in memory, bytes through registered streams. */
class FakeDownloads : ContentProvider() {
    /**
     * Rows are keyed by id in ascending order; each value pairs a copy of the inserted values with
     * the bytes written to the row.
     */
    val rows = sortedMapOf<Long, Pair<ContentValues, ByteArrayOutputStream>>()
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // The new id is the highest current id plus one, starting at 1. With row 1 present the
        // next insert gets 2; with no rows it gets 1 again.
        val id = (rows.keys.maxOrNull() ?: 0L) + 1
        val out = ByteArrayOutputStream()
        rows[id] = ContentValues(values) to out
        val row = ContentUris.withAppendedId(uri, id)
        // Writes to the row Uri go into out. The supplier returns a fresh stream of the current
        // bytes on each open, so a read sees everything written so far.
        shadowOf(context!!.contentResolver).registerOutputStream(row, out)
        shadowOf(context!!.contentResolver).registerInputStreamSupplier(row) { ByteArrayInputStream(out.toByteArray()) }
        return row
    }
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int =
        rows[ContentUris.parseId(uri)]?.first?.let { it.putAll(values); 1 } ?: 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
        if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(MediaStore.Downloads._ID)).apply {
            // The selection is ignored. Only rows whose IS_PENDING is 0 are listed, newest id
            // first; a row without IS_PENDING is not listed.
            rows.filter { it.value.first.getAsInteger(MediaStore.Downloads.IS_PENDING) == 0 }.keys.reversed().forEach { addRow(arrayOf(it)) }
        }
    override fun getType(uri: Uri): String? = null
    /**
     * getValue throws when no row has that id.
     */
    fun text(id: Long) = rows.getValue(id).second.toString(Charsets.UTF_8)
}

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LibrarySurvivalTest {
    private val lib = Library()
    private val repo = lib.repo
    /**
     * The provider is registered under the "media" authority, so MediaStore Downloads Uris reach
     * it.
     */
    private val downloads = Robolectric.setupContentProvider(FakeDownloads::class.java, "media")
    private val backups = run {
        WorkManagerTestInitHelper.initializeTestWorkManager(lib.app)
        // Preferences must be initialized before the auto-YouTube restore setting can be written.
        AppPreferences.init(lib.app)
        AppPreferences.setRestoreAutoYoutube(lib.app, false)
        BackupManager(lib.app, repo, WorkManager.getInstance(lib.app))
    }
    private val survival = LibrarySurvival(lib.app, repo, backups)
    private val privateBackup = File(lib.app.filesDir, "library-backup.json")

    @After fun close() = lib.close()

    /**
     * Reads the songs[].song.id values from a backup JSON, in file order.
     */
    private fun songsIn(json: String) = JSONObject(json).getJSONArray("songs").let { songs ->
        (0 until songs.length()).map { songs.getJSONObject(it).getJSONObject("song").getString("id") }
    }

    @Test
    fun restoresAnEmptyLibraryFromThePrivateBackupThenRewritesBoth() = runBlocking {
        repo.mergeDownloadedMedia(downloaded("a"))
        repo.addTagToSong("a", "rock")
        repo.addJumpPoint("a", 10_000, "Intro")
        // On the first start the library is not empty, so both copies are written: the private
        // file and public row 1 with the JSON MIME type.
        survival.onAppStart()
        assertEquals(listOf("a"), songsIn(privateBackup.readText()))
        assertEquals(listOf(1L), downloads.rows.keys.toList())
        assertEquals(listOf("a"), songsIn(downloads.text(1)))
        assertEquals("application/json", downloads.rows.getValue(1).first.getAsString(MediaStore.Downloads.MIME_TYPE))

        // An emptied library is restored on the next start. The public copy is then republished as
        // id 2 while row 1 still exists, and row 1 is deleted afterwards.
        repo.deleteAllSongs()
        survival.onAppStart()
        assertEquals(listOf("a"), repo.getAllSongs().map { it.id })
        assertEquals(mapOf("a" to listOf("rock")), repo.getAllSongTagsMap())
        assertEquals(listOf("Intro"), repo.getJumpPoints("a").map { it.label })
        // The public copy is replaced by a new one, published before the old one is removed.
        assertEquals(listOf(2L), downloads.rows.keys.toList())
        assertEquals(listOf("a"), songsIn(downloads.text(2)))
    }

    @Test
    fun restoresFromThePublicCopyWhenThePrivateBackupHoldsNoSongs() = runBlocking {
        // Built before any song is added, so this backup holds no songs.
        val emptyBackup = backups.buildBackupJson()
        repo.mergeDownloadedMedia(downloaded("a"))
        survival.onAppStart()
        // The private file is overwritten with the song-less backup, so the only source that still
        // holds a is the public copy from the first start.
        privateBackup.writeText(emptyBackup)
        repo.deleteAllSongs()
        survival.onAppStart()
        assertEquals(listOf("a"), repo.getAllSongs().map { it.id })
        assertEquals(listOf("a"), songsIn(privateBackup.readText()))
    }

    @Test
    fun aPendingRestoreComesFirstAndIsUsedOnce() = runBlocking {
        repo.mergeDownloadedMedia(downloaded("p"))
        // The pending file holds p. The library then holds only a, so the private backup written
        // at the first start holds a.
        val pending = File(lib.app.filesDir, "pending-library-restore.json").apply { writeText(backups.buildBackupJson()) }
        repo.deleteAllSongs()
        repo.mergeDownloadedMedia(downloaded("a"))
        survival.onAppStart()
        repo.deleteAllSongs()
        // After the library is cleared, p comes back instead of a, which shows the pending file is
        // read before the private backup; it is deleted once used.
        survival.onAppStart()
        assertEquals(listOf("p"), repo.getAllSongs().map { it.id })
        assertFalse(pending.exists())
    }

    @Test
    fun nothingIsRewrittenWhenNoBackupRestoresTheLibrary() = runBlocking {
        // With an empty library and no backup anywhere, no copy is written.
        survival.onAppStart()
        assertFalse(privateBackup.exists())
        assertEquals(emptyList<Long>(), downloads.rows.keys.toList())
    }
}
