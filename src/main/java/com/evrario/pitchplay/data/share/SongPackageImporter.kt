/*
 * Reads a shared song package from a content URI, validates it and queues a DownloadWorker job for
 * it. The JSON must have format version 1, a song id and a YouTube URL. An id already in the
 * repository is reported as a duplicate, and nothing is queued. Pitch, tags and manual lyrics are
 * copied into the worker's input data, and every outcome comes back as an ImportResult.
 */
package com.evrario.pitchplay.data.share

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.evrario.pitchplay.data.download.DownloadWorker
import com.evrario.pitchplay.data.repo.SongRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "SongPackageImporter"

class SongPackageImporter(
    private val context: Context,
    private val repo: SongRepository,
    private val workManager: WorkManager,
) {
    /**
     * Runs on the IO dispatcher, and the outer catch turns unexpected exceptions such as a failed
     * repository lookup into ImportResult.Error.
     */
    suspend fun import(uri: Uri): ImportResult = withContext(Dispatchers.IO) {
        try {
            // A null stream from the content resolver ends with Error before any parsing.
            val json = context.contentResolver.openInputStream(uri)
                ?.use { it.bufferedReader(Charsets.UTF_8).readText() }
                ?: return@withContext ImportResult.Error("Could not read file")

            val pkg = try {
                Gson().fromJson(json, SongPackageJson::class.java)
            } catch (e: JsonSyntaxException) {
                Log.w(TAG, "JSON parse error", e)
                return@withContext ImportResult.InvalidFormat("Not a valid song package (JSON error)")
            } catch (e: Exception) {
                Log.w(TAG, "Parse error", e)
                return@withContext ImportResult.InvalidFormat("Could not read file")
            }

            // A null package counts as version 0, so 0 reports a missing field while, for example,
            // 2 reports "Unknown format version 2".
            val version = pkg?.format_version ?: 0
            if (version != 1) {
                return@withContext ImportResult.InvalidFormat(
                    if (version == 0) "Missing format_version field" else "Unknown format version $version"
                )
            }

            // Gson may leave non-null Kotlin fields null, so check them explicitly
            val songId = pkg.song?.id?.takeIf { it.isNotBlank() }
                ?: return@withContext ImportResult.InvalidFormat("Missing song.id")
            val youtubeUrl = pkg.sources?.youtube_url?.takeIf { it.isNotBlank() }
                ?: return@withContext ImportResult.InvalidFormat("Missing sources.youtube_url")
            // song cannot be null here because the id check above already returned when it was; a
            // blank title falls back to the id.
            val title = pkg.song.title?.takeIf { it.isNotBlank() } ?: songId

            val existing = repo.getSong(songId)
            if (existing != null) {
                Log.i(TAG, "Duplicate song $songId — skipping import")
                return@withContext ImportResult.Duplicate(title)
            }

            val builder = Data.Builder().putString(DownloadWorker.KEY_URL, youtubeUrl)
            val pitch = pkg.song.pitch_semitones
            // A zero shift is not written, so only nonzero pitches reach the worker.
            if (pitch != 0) {
                builder.putInt(DownloadWorker.KEY_IMPORT_PITCH, pitch)
            }
            // Blank tags are dropped and the rest joined by commas, so ["rock", " ", "duet"]
            // becomes "rock,duet"; an empty result writes nothing.
            val tags = pkg.song.tags?.filter { it.isNotBlank() }
            if (!tags.isNullOrEmpty()) {
                builder.putString(DownloadWorker.KEY_IMPORT_TAGS, tags.joinToString(","))
            }
            // Lyrics are passed only when the source is "manual" and the text is not blank; the !!
            // holds because non-blank text implies lyrics is non-null.
            if (pkg.sources.lyrics_source == "manual") {
                if (!pkg.lyrics?.text.isNullOrBlank()) {
                    builder.putString(DownloadWorker.KEY_IMPORT_LYRICS, pkg.lyrics!!.text)
                    builder.putString(DownloadWorker.KEY_IMPORT_LYRICS_SOURCE, "manual")
                }
            }

            workManager.enqueue(
                OneTimeWorkRequest.Builder(DownloadWorker::class.java)
                    .setInputData(builder.build())
                    .addTag(DownloadWorker.WORK_TAG)
                    .build()
            )
            Log.i(TAG, "Import enqueued for '$title' ($songId)")
            // Success means the work was queued, not that the download finished.
            ImportResult.Success(title)
        } catch (e: Exception) {
            Log.e(TAG, "Import failed", e)
            ImportResult.Error(e.message ?: "Import failed")
        }
    }
}
