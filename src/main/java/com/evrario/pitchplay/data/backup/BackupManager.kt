/*
 * Turns the song library into one JSON backup document and restores libraries from such documents.
 * Export reads songs, tags, jump points and optional cloud sync state inside one repository
 * transaction, turns each song into a SongPackageJson that carries its playback state, and writes
 * the result to a content URI. Restore takes two steps. prepareRestore and prepareRestoreFromJson
 * strictly parse and validate into a RestorePreview without touching the database. finishRestore
 * re-validates that preview, writes songs, tags, jump points and cloud state in one transaction,
 * then enqueues download and lyrics work. One Gson instance serializes packages on export and
 * deserializes them on restore.
 */
package com.evrario.pitchplay.data.backup

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.evrario.pitchplay.data.db.JumpPoint
import com.evrario.pitchplay.data.db.Song
import com.evrario.pitchplay.data.download.DownloadWorker
import com.evrario.pitchplay.data.lyrics.LyricsFetchWorker
import com.evrario.pitchplay.data.prefs.AppPreferences
import com.evrario.pitchplay.data.repo.SongRepository
import com.evrario.pitchplay.data.share.JumpPointData
import com.evrario.pitchplay.data.share.LyricsData
import com.evrario.pitchplay.data.share.SongPackageExporter
import com.evrario.pitchplay.data.share.SongPackageJson
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "BackupManager"

/**
 * BackupManager — exports / restores the full PitchPlay song library
 * as a single JSON backup file (not ZIP).
 */
class BackupManager(
    private val context: Context,
    private val repo: SongRepository,
    private val workManager: WorkManager
) {
    /**
     * serializeNulls writes absent optional values as JSON null, which BackupJson accepts for
     * every optional field.
     */
    private val gson = GsonBuilder()
        .setPrettyPrinting()
        .serializeNulls()
        .create()

    private val exporter = SongPackageExporter(context)

    // ── Export ──────────────────────────────────────────────────────────

    /**
     * Export the full library backup JSON to the user-chosen SAF URI.
     * Returns the number of bytes written.
     */
    suspend fun export(destUri: Uri): Long = withContext(Dispatchers.IO) {
        val jsonBytes = buildBackupJson().toByteArray(Charsets.UTF_8)

        // Mode "wt" truncates an existing file, so a shorter backup leaves none of an older,
        // longer one behind; a null stream becomes an error.
        context.contentResolver.openOutputStream(destUri, "wt")?.use { out ->
            out.write(jsonBytes)
        } ?: throw IllegalStateException("Could not open backup destination")

        val size = jsonBytes.size.toLong()
        Log.i(TAG, "Exported backup ($size bytes)")
        size
    }

    /**
     * Build the complete backup JSON document.
     */
    suspend fun buildBackupJson(): String = withContext(Dispatchers.IO) {
        val songsArr = JSONArray()
        var cloudBackup: JsonObject? = null
        // All reads run inside repo.inTransaction, so the song list used for packages is the same
        // one whose ids go to the cloud export.
        repo.inTransaction {
            val songs = repo.getAllSongs()
            val tagsMap = repo.getAllSongTagsMap()

            for (song in songs) {
                // The placeholder song is never exported, and it is also left out of the id set
                // given to CloudSyncBackup.export.
                if (song.id == LibraryBackup.DUMMY_SONG_ID) continue

                val tags = tagsMap[song.id] ?: emptyList()
                val pkg = exporter.buildPackage(song, tags)

                val lyricsJson = song.lyrics?.let {
                    LyricsData(text = it)
                }

                // Sorting by position, then id, fixes the order of jump points that share a
                // position, so an unchanged library gives the same output.
                val jumpPoints = repo.getJumpPoints(song.id)
                    .sortedWith(compareBy<JumpPoint>({ it.positionMs }, { it.id }))
                    .map { JumpPointData(position_ms = it.positionMs, label = it.label) }

                // The package from buildPackage is overlaid with the stored speed, metronome,
                // ordering, play statistics, jump points and lyrics, so a restore brings that
                // state back.
                val pkgWithState = pkg.copy(
                    song = pkg.song.copy(
                        speed_percent = song.speedPercent,
                        metronome_bpm = song.metronomeBpm,
                        metronome_time_sig = song.metronomeTimeSig,
                        sort_order = song.sortOrder,
                        last_played_at = song.lastPlayedAt,
                        play_count = song.playCount,
                        last_modified_at = song.lastModifiedAt,
                        jump_points = jumpPoints,
                    ),
                    lyrics = lyricsJson
                )
                // Gson output is reparsed into an org.json JSONObject so it can go into the
                // org.json array; Gson's pretty printing is lost at this step.
                songsArr.put(JSONObject(gson.toJson(pkgWithState)))
            }
            cloudBackup = repo.cloudDatabase?.let { db ->
                val exportedIds = songs
                    .filterNot { it.id == LibraryBackup.DUMMY_SONG_ID }
                    .map { it.id }
                    .toSet()
                CloudSyncBackup.export(db, exportedIds)
            }
        }

        val backupJson = JSONObject()
        // Version 2 carries cloud sync state, version 1 does not
        val formatVersion = if (cloudBackup != null) 2 else 1
        backupJson.put("format_version", formatVersion)
        backupJson.put("created_at", Instant.now().toString())
        backupJson.put("exported_by_version", "2026-9-40")
        backupJson.put("export_device", "${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE}")
        backupJson.put("song_count", songsArr.length())
        backupJson.put("songs", songsArr)
        cloudBackup?.let { backupJson.put("cloud_sync", JSONObject(it.toString())) }

        // Indents by two spaces and turns any CRLF into LF.
        backupJson.toString(2).replace("\r\n", "\n")
    }

    // ── Restore ──────────────────────────────────────────────────────────

    /**
     * Pre-parse: read + validate the JSON file, returning a RestorePreview
     * without committing any changes to the DB.
     */
    suspend fun prepareRestore(sourceUri: Uri): RestorePreview = withContext(Dispatchers.IO) {
        val jsonString = context.contentResolver.openInputStream(sourceUri)?.use { input ->
            input.bufferedReader(Charsets.UTF_8).readText()
        } ?: throw IllegalStateException("Could not open backup file")

        prepareRestoreFromJson(jsonString)
    }

    fun prepareRestoreFromJson(content: String): RestorePreview {
        // ZIP archives begin with the bytes PK, so older ZIP backups get their own message instead
        // of a parse error.
        if (content.startsWith("PK")) {
            throw IllegalStateException(
                "This is an older ZIP backup format.\n\nPlease re-export from a device running the latest version of PitchPlay."
            )
        }

        // BackupJson.parse does the strict structural checks. Any failure there, including an
        // unsupported format_version, comes out as this one generic message.
        val backupJson = try {
            JSONObject(BackupJson.parse(content).toString())
        } catch (e: Exception) {
            throw IllegalStateException("Not a valid PitchPlay backup file (JSON parse error)")
        }

        val formatVersion = backupJson.optInt("format_version", 0)
        if (formatVersion !in 1..2) {
            throw IllegalStateException(
                if (formatVersion == 0) "Missing format_version — not a PitchPlay backup file"
                else "Unsupported backup format version $formatVersion"
            )
        }

        val songsArr = backupJson.optJSONArray("songs")
            ?: throw IllegalStateException("Missing songs array")

        val packages = mutableListOf<SongPackageJson>()
        val seenIds = mutableSetOf<String>()
        var totalAudioBytes = 0L

        // Each entry is deserialized by Gson and checked by validatePackage before the placeholder
        // is dropped; a repeated id fails because seenIds.add returns false.
        for (i in 0 until songsArr.length()) {
            val songJson = songsArr.optJSONObject(i)
                ?: throw IllegalStateException("Malformed song entry $i")
            val pkg = try {
                gson.fromJson(songJson.toString(), SongPackageJson::class.java)
            } catch (e: Exception) {
                throw IllegalStateException("Malformed song entry $i")
            }
            requireNotNull(pkg)
            validatePackage(pkg)
            if (pkg.song.id == LibraryBackup.DUMMY_SONG_ID) continue
            require(seenIds.add(pkg.song.id)) { "Duplicate song ID" }
            packages.add(pkg)

            // Rough size estimate: 128kbps ≈ 16KB/s, at least 3 MB per song
            val estimatedBytes = (pkg.song.duration_sec * 16000L).coerceAtLeast(3_000_000L)
            // Example: a 240-second song estimates 3,840,000 bytes, while a 120-second one
            // (1,920,000) is raised to the 3,000,000 floor.
            totalAudioBytes += estimatedBytes
        }

        Log.i(TAG, "prepareRestore: ${packages.size} songs, ~${totalAudioBytes / 1_048_576} MB estimated")

        val createdAt = backupJson.optString("created_at", "unknown")

        // cloud_sync is kept as raw JSON text and parsed again in finishRestore.
        val cloudSyncJson = backupJson.optJSONObject("cloud_sync")?.toString()
        val cloudSyncWarning = if (formatVersion == 2) {
            "Cloud history and pending changes will be retained for review. " +
                "Sync stays paused; your current sign-in is unchanged."
        } else {
            "Legacy backup: cloud identities and synchronization history are unavailable. " +
                "Cloud sync will be paused."
        }
        return RestorePreview(
            songCount = packages.size,
            createdAt = createdAt,
            estimatedDownloadBytes = totalAudioBytes,
            songPackages = packages,
            cloudSyncJson = cloudSyncJson,
            cloudRestoreNotice = cloudSyncWarning,
        )
    }

    /**
     * Commit: write skeletons to the DB, enqueue auto-download + auto-lyrics.
     */
    suspend fun finishRestore(
        preview: RestorePreview,
        autoLoadYoutube: Boolean = AppPreferences.restoreAutoYoutube.value,
        autoLoadGenius: Boolean = AppPreferences.restoreAutoGenius.value,
        clearExisting: Boolean = true,
        allowEmptyRestore: Boolean = true,
    ) = withContext(Dispatchers.IO) {
        Log.i(TAG, "finishRestore: ${preview.songCount} songs, autoYT=$autoLoadYoutube autoGenius=$autoLoadGenius")
        // These checks repeat those of prepareRestoreFromJson. Any RestorePreview, however it was
        // built, must pass the same count, package and unique-id rules before anything is written.
        require(preview.songCount == preview.songPackages.size) { "Restore preview count mismatch" }
        // With allowEmptyRestore false, an empty preview throws before the database is touched.
        require(allowEmptyRestore || preview.songCount > 0) { "Backup contains no songs" }
        preview.songPackages.forEach(::validatePackage)
        require(preview.songPackages.map { it.song.id }.distinct().size == preview.songPackages.size)
        // The cloud object is reparsed strictly, validated, and checked against a songs array
        // rebuilt from the preview's packages. Its references are therefore judged against exactly
        // the songs being restored.
        val cloudBackup = preview.cloudSyncJson?.let { raw ->
            val cloudObject = BackupJson.parseValue(raw).asJsonObject
            CloudSyncBackup.validate(cloudObject)
            val songs = JsonArray().apply { preview.songPackages.forEach { add(gson.toJsonTree(it)) } }
            CloudSyncBackup.validateReferences(cloudObject, songs)
            cloudObject
        }
        // Cloud history with no cloud database fails here, before the transaction starts.
        require(cloudBackup == null || repo.cloudDatabase != null) {
            "Cloud history requires the current database"
        }

        repo.inTransaction {
            // Songs and tag ids are captured before deleteAllSongs. A restored song whose id
            // already exists keeps that song's audio and video paths, and CloudSyncBackup.restore
            // receives the tag ids that existed before.
            val current = repo.getAllSongs().associateBy { it.id }
            val cloudDb = repo.cloudDatabase
            val existingTagIds = cloudDb?.cloudSyncDao()?.backupTags()?.map { it.id }?.toSet().orEmpty()
            // With clearExisting false, existing songs stay, and upsert replaces only those with
            // matching ids.
            if (clearExisting) repo.deleteAllSongs()

            preview.songPackages.forEachIndexed { index, pkg ->
                val old = current[pkg.song.id]
                // The list index is the fallback sort order when the package has no sort_order. A
                // song new to this device gets an empty audioPath and no videoPath.
                val song = pkg.toSkeletonSong(index.toLong()).copy(
                    audioPath = old?.audioPath ?: "",
                    videoPath = old?.videoPath
                )
                repo.upsert(song)
                pkg.song.tags.orEmpty().forEach { repo.addTagToSong(song.id, it) }
                repo.setJumpPoints(song.id, pkg.song.jump_points.orEmpty().map {
                    JumpPoint(songId = song.id, positionMs = it.position_ms, label = it.label)
                })
            }
            // Cloud state is restored in the same transaction, after every song row exists.
            cloudBackup?.let {
                val database = requireNotNull(repo.cloudDatabase)
                CloudSyncBackup.restore(database, it, existingTagIds)
            }
        }

        // Enqueue per-song download + lyrics work
        for (pkg in preview.songPackages) {
            // Work is enqueued only after the transaction, one download job per package keyed by
            // its URL.
            if (autoLoadYoutube) {
                val data = Data.Builder()
                    .putString(DownloadWorker.KEY_URL, pkg.sources.youtube_url)
                    .build()
                workManager.enqueue(
                    OneTimeWorkRequest.Builder(DownloadWorker::class.java)
                        .setInputData(data)
                        .addTag(DownloadWorker.WORK_TAG)
                        .build()
                )
            }

            // Lyrics fetching is queued only when the backup holds no non-blank lyrics text for
            // the song.
            if (autoLoadGenius && pkg.lyrics?.text.isNullOrBlank()) {
                workManager.enqueue(
                    OneTimeWorkRequest.Builder(LyricsFetchWorker::class.java)
                        .setInputData(
                            Data.Builder()
                                .putString(LyricsFetchWorker.KEY_SONG_ID, pkg.song.id)
                                .putString(LyricsFetchWorker.KEY_TITLE, pkg.song.title)
                                .putString(LyricsFetchWorker.KEY_ARTIST, pkg.song.artist)
                                .build()
                        )
                        .addTag(LyricsFetchWorker.WORK_TAG)
                        .build()
                )
            }
        }
        Log.i(TAG, "finishRestore complete")
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private fun validatePackage(pkg: SongPackageJson) {
        // Song packages must be format 1, even inside a format 2 backup.
        require(pkg.format_version == 1) { "Unsupported song format" }
        // Safe calls guard song and sources because Gson can leave Kotlin non-null fields null
        // when the JSON lacks them.
        require(!pkg.song?.id.isNullOrBlank() && !pkg.song?.title.isNullOrBlank()) { "Missing song identity" }
        require(!pkg.sources?.youtube_url.isNullOrBlank()) { "Missing source URL" }
        require(pkg.song.duration_sec >= 0)
        // Pitch must stay within 12 semitones either way, speed within 25 to 200 percent, and BPM
        // within 30 to 240, the same bounds as MetronomeTiming.MIN_BPM and MAX_BPM.
        require(pkg.song.pitch_semitones in -12..12)
        require(pkg.song.speed_percent == null || pkg.song.speed_percent in 25..200) { "Invalid speed" }
        require(pkg.song.metronome_bpm == null || pkg.song.metronome_bpm in 30..240) { "Invalid metronome BPM" }
        require(pkg.song.metronome_time_sig == null || pkg.song.metronome_time_sig in listOf("2/4", "3/4", "4/4", "6/8"))
        require(pkg.song.play_count == null || pkg.song.play_count >= 0)
        // Instant.parse throws for text that is not an ISO-8601 instant, which fails the whole
        // package.
        pkg.song.added_at?.let { java.time.Instant.parse(it).toEpochMilli() } // Validate ISO 8601 instant format before import
        pkg.song.tags?.forEach { requireNotNull(it) }
        pkg.song.jump_points?.forEach {
            requireNotNull(it)
            require(it.position_ms >= 0)
            requireNotNull(it.label)
        }
    }

    /**
     * Fills in values the backup leaves out: speed 100, BPM 120, 4/4, play count 0, and the
     * current time when added_at is missing or unparsable. lyricsSource is the backup's non-blank
     * value, else "manual" when lyrics text exists, else "none".
     */
    private fun SongPackageJson.toSkeletonSong(sortOrder: Long): Song {
        val addedAt = try {
            song.added_at?.let { java.time.Instant.parse(it).toEpochMilli() }
        } catch (e: Exception) {
            null
        } ?: System.currentTimeMillis()
        return Song(
            id = song.id,
            url = sources.youtube_url,
            title = song.title,
            artist = song.artist,
            durationSec = song.duration_sec,
            pitchSemitones = song.pitch_semitones,
            speedPercent = song.speed_percent ?: 100,
            metronomeBpm = song.metronome_bpm ?: 120,
            metronomeTimeSig = song.metronome_time_sig ?: "4/4",
            audioPath = "", // Replaced in finishRestore with the existing song's path
            lyrics = lyrics?.text,
            lyricsSource = sources.lyrics_source
                ?.takeIf { it.isNotBlank() }
                ?: if (lyrics?.text != null) "manual" else "none",
            addedAt = addedAt,
            lastPlayedAt = song.last_played_at,
            playCount = song.play_count ?: 0,
            sortOrder = song.sort_order ?: sortOrder,
            lastModifiedAt = song.last_modified_at
        )
    }
}
