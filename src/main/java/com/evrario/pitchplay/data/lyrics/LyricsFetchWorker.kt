package com.evrario.pitchplay.data.lyrics

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.evrario.pitchplay.PitchPlayApp
import com.evrario.pitchplay.data.db.Song

/**
 * Background lyrics fetch via the Genius API for a single song.
 *
 * Fails soft: a song with no Genius match or empty lyrics is normal and leaves the
 * song lyric-less; fetch errors are logged and retried once before giving up.
 */
class LyricsFetchWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Missing id or title cannot succeed on any run, so this fails without retry.
        val songId = inputData.getString(KEY_SONG_ID) ?: return Result.failure()
        val title = inputData.getString(KEY_TITLE) ?: return Result.failure()
        val artist = inputData.getString(KEY_ARTIST)

        return try {
            val api = GeniusApi()
            // A null or blank artist leaves the query as the title alone.
            val query = if (artist.isNullOrBlank()) title else "$title $artist"
            val hits = api.search(query, 5)
            // Up to five hits are requested, but only the top-ranked one is used.
            val hit = hits.firstOrNull()

            if (hit == null) {
                Log.i(TAG, "No Genius hit for '$query' (song $songId)")
                return Result.success() // not an error, just nothing to store
            }

            val lyrics = api.fetchLyrics(hit)
            if (lyrics.isBlank()) {
                Log.i(TAG, "Empty lyrics returned for song $songId")
                return Result.success()
            }

            // Reading the song after the fetch means a manual edit made during the network call is
            // still respected.
            val repo = (applicationContext as PitchPlayApp).songRepository
            // Skip songs that no longer exist, and don't overwrite lyrics edited by hand.
            val current: Song? = repo.getSong(songId)
            if (current == null || current.lyricsSource == "manual") {
                return Result.success()
            }
            repo.updateLyrics(songId, lyrics, "genius")
            Log.i(TAG, "Stored Genius lyrics for $songId ('$title')")
            Result.success()
        } catch (e: Exception) {
            // Network/auth/parse trouble — retry once, then give up
            Log.w(TAG, "Lyrics fetch failed for $songId: ${e.message}")
            // runAttemptCount starts at 0, so the first failed run returns retry and the second
            // (count 1) returns failure.
            if (runAttemptCount < 1) Result.retry() else Result.failure()
        }
    }

    companion object {
        const val KEY_SONG_ID = "song_id"
        const val KEY_TITLE = "title"
        const val KEY_ARTIST = "artist"
        const val WORK_TAG = "pp_lyrics_fetch"
        private const val TAG = "LyricsFetchWorker"
    }
}
