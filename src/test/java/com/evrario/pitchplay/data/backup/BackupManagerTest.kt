/*
 * Runs BackupManager's JSON backup round trip against an in-memory Library: export to a content
 * Uri, preview with prepareRestore or prepareRestoreFromJson, then apply with finishRestore.
 * Streams are registered on Robolectric's shadow content resolver, so export writes to a byte
 * array and import reads from one. The refusal tests check that each bad file fails with its own
 * exception message and leaves the library unchanged.
 */
package com.evrario.pitchplay.data.backup

import android.net.Uri
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.evrario.pitchplay.data.repo.Library
import com.evrario.pitchplay.data.repo.downloaded
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BackupManagerTest {
    private val lib = Library()
    private val repo = lib.repo
    /**
     * The test WorkManager must be initialized before WorkManager.getInstance is called, because
     * the manager is built with that instance.
     */
    private val backups = run {
        WorkManagerTestInitHelper.initializeTestWorkManager(lib.app)
        BackupManager(lib.app, repo, WorkManager.getInstance(lib.app))
    }

    @After fun close() = lib.close()

    /**
     * Returns the message of whatever prepareRestoreFromJson throws, or null when the JSON is
     * accepted.
     */
    private fun refused(json: String): String? =
        runCatching { backups.prepareRestoreFromJson(json) }.exceptionOrNull()?.message

    @Test
    fun backsUpTheLibraryToAFileAndRestoresIt() = runBlocking {
        repo.mergeDownloadedMedia(downloaded("a"))
        repo.mergeDownloadedMedia(downloaded("b", audioPath = "/files/audio/b.m4a"))
        repo.addTagToSong("a", "rock")
        repo.addJumpPoint("a", 10_000, "Intro")
        repo.updatePitch("a", -2)
        repo.updateSpeed("a", 90)
        repo.updateLyrics("a", "la la", "manual")
        repo.recordPlayback("a", 7_000)
        // The user picks the destination through the system file picker, a content Uri.
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/backup.json")
        val out = ByteArrayOutputStream()
        shadowOf(lib.app.contentResolver).registerOutputStream(uri, out)
        // export returns the number of bytes written, which must equal what the registered stream
        // received.
        val size = backups.export(uri)
        assertEquals(out.size().toLong(), size)
        val json = JSONObject(out.toString(Charsets.UTF_8))
        assertEquals(2, json.getInt("format_version"))
        assertEquals(2, json.getInt("song_count"))
        assertEquals(1, json.getJSONObject("cloud_sync").getInt("schema"))

        // The library is changed after the export. finishRestore then replaces it, so c is gone
        // afterwards and a comes back.
        repo.deleteWithUnreferencedMedia("a")
        repo.mergeDownloadedMedia(downloaded("c"))
        shadowOf(lib.app.contentResolver).registerInputStream(uri, ByteArrayInputStream(out.toByteArray()))
        val preview = backups.prepareRestore(uri)
        assertEquals(2, preview.songCount)
        assertEquals(json.getString("created_at"), preview.createdAt)
        assertEquals(6_400_000L, preview.estimatedDownloadBytes)
        assertTrue(preview.cloudRestoreNotice.startsWith("Cloud history and pending changes will be retained"))

        backups.finishRestore(preview, autoLoadYoutube = false, autoLoadGenius = false)
        assertEquals(listOf("a", "b"), repo.getAllSongs().map { it.id }.sorted())
        val a = repo.getSong("a")!!
        // The restored song keeps its settings, a play count of 1 and lastPlayedAt of 7000 from
        // recordPlayback. Its audioPath is empty because a's media was deleted above.
        assertEquals(listOf(-2, 90, "la la", "manual", 1, 7_000L, ""),
            listOf(a.pitchSemitones, a.speedPercent, a.lyrics, a.lyricsSource, a.playCount, a.lastPlayedAt, a.audioPath))
        // A song still in the library keeps its downloaded audio.
        assertEquals("/files/audio/b.m4a", repo.getSong("b")!!.audioPath)
        assertEquals(mapOf("a" to listOf("rock")), repo.getAllSongTagsMap())
        assertEquals(listOf("Intro" to 10_000L), repo.getJumpPoints("a").map { it.label to it.positionMs })
    }

    @Test
    fun malformedOrEmptyBackupIsRefusedWithItsMessage() = runBlocking {
        repo.mergeDownloadedMedia(downloaded("a"))
        val good = JSONObject(backups.buildBackupJson())
        // An empty string, and a version-1 file with no songs, both fail with the same parse
        // message.
        assertEquals("Not a valid PitchPlay backup file (JSON parse error)", refused(""))
        assertEquals("Not a valid PitchPlay backup file (JSON parse error)", refused("{\"format_version\":1}"))
        // Input that starts with the ZIP file signature gets the older-format message instead.
        assertTrue(refused("PK\u0003\u0004")!!.startsWith("This is an older ZIP backup format."))
        // The first song entry is added a second time. song_count is set to 2 so the count
        // matches, which leaves the duplicate-ID check as the reason for refusal.
        val twice = JSONObject(good.toString()).apply {
            remove("cloud_sync"); put("format_version", 1); put("song_count", 2)
            getJSONArray("songs").put(good.getJSONArray("songs").getJSONObject(0))
        }
        assertEquals("Duplicate song ID", refused(twice.toString()))
        val badPitch = JSONObject(good.toString()).apply {
            getJSONArray("songs").getJSONObject(0).getJSONObject("song").put("pitch_semitones", 13)
        }
        // A pitch of 13 fails a Kotlin require, whose default message is "Failed requirement.".
        assertEquals("Failed requirement.", refused(badPitch.toString()))
        // A refused backup leaves the library as it was.
        assertEquals(listOf("a"), repo.getAllSongs().map { it.id })
    }

    @Test
    fun legacyBackupWithoutCloudHistoryRestoresSongs() = runBlocking {
        repo.mergeDownloadedMedia(downloaded("a"))
        // A legacy file is version 1 without cloud_sync. A version-1 file that carries a
        // cloud_sync object is refused.
        val legacy = JSONObject(backups.buildBackupJson()).apply { remove("cloud_sync"); put("format_version", 1) }
        assertEquals("Not a valid PitchPlay backup file (JSON parse error)",
            refused(JSONObject(legacy.toString()).put("cloud_sync", JSONObject()).toString()))
        val preview = backups.prepareRestoreFromJson(legacy.toString())
        assertTrue(preview.cloudRestoreNotice.startsWith("Legacy backup"))
        repo.deleteWithUnreferencedMedia("a")
        backups.finishRestore(preview, autoLoadYoutube = false, autoLoadGenius = false)
        assertEquals(listOf("a"), repo.getAllSongs().map { it.id })
        // A backup with no songs passes the preview, but finishRestore with allowEmptyRestore =
        // false refuses it and the library keeps a.
        val empty = backups.prepareRestoreFromJson(legacy.put("songs", org.json.JSONArray()).put("song_count", 0).toString())
        assertEquals("Backup contains no songs",
            runCatching { backups.finishRestore(empty, allowEmptyRestore = false) }.exceptionOrNull()?.message)
        assertEquals(listOf("a"), repo.getAllSongs().map { it.id })
    }
}
