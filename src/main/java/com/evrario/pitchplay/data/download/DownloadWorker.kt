/*
 * Runs one song download as a WorkManager coroutine job: it reads a URL from the input data, sets
 * up yt-dlp and FFmpeg, and may update yt-dlp. It then runs SongDownloader while showing a
 * foreground notification. Progress travels through a MutableStateFlow of Data that a child
 * coroutine forwards to setProgress, so observers see phase, percentage, current attempt and final
 * outcome under the companion's keys. On success the song is merged into the app's repository and
 * optional import pitch, tags and lyrics are applied. On failure the exception is turned into a
 * short user message returned in the failure output.
 */
package com.evrario.pitchplay.data.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.evrario.pitchplay.PitchPlayApp
import com.evrario.pitchplay.R
import com.evrario.pitchplay.data.prefs.AppPreferences
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Gets the application object, notification manager and repository only through
 * applicationContext, which is cast to PitchPlayApp.
 */
class DownloadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * Runs inside coroutineScope so the progress reporter is a child job. Collecting a StateFlow
     * never finishes, so the scope would never return unless the finally block cancels that job.
     */
    override suspend fun doWork(): Result = coroutineScope {
        val app = applicationContext as PitchPlayApp
        val url = inputData.getString(KEY_URL)
        Log.i(TAG, "doWork() starting; url=$url")
        // A missing or blank URL fails at once, before any notification or progress reporting is
        // set up.
        if (url.isNullOrBlank()) {
            Log.w(TAG, "doWork() missing url input data")
            return@coroutineScope Result.failure(errorData("Missing URL"))
        }
        // The download callback overwrites attempt as it runs. finalAttempt and finalResult stay
        // null until the work succeeds or fails, so progress readers can tell a running job from a
        // finished one.
        var attempt: SongDownloader.AttemptInfo? = null
        var finalAttempt: SongDownloader.AttemptInfo? = null
        var finalResult: String? = null
        // A pct of -1 marks phases that have no known percentage.
        val initialProgress = progressData(
            url = url,
            phase = PHASE_STARTING,
            pct = -1,
            line = null,
            attempt = attempt,
            finalAttempt = finalAttempt,
            finalResult = finalResult,
        )
        // A StateFlow keeps only its newest value, so quick bursts of progress collapse into the
        // latest snapshot.
        val progressFlow = MutableStateFlow(initialProgress)
        // collectLatest drops a setProgress call that is still running when a newer snapshot
        // arrives, so a slow write never holds up newer progress.
        val reporterJob = launch {
            progressFlow.collectLatest { setProgress(it) }
        }

        try {
            // If foreground promotion fails, the failure is only logged and the download goes on
            // as ordinary background work.
            runCatching { setForeground(buildForegroundInfo("Starting download...")) }
                .onFailure { Log.w(TAG, "setForeground failed: ${it.message}") }

            // Any exception during init ends the work as a failure. The return leaves the whole
            // coroutineScope, and the finally block still cancels the reporter.
            runCatching {
                YoutubeDL.getInstance().init(applicationContext)
                // -x --audio-format m4a needs FFmpeg, which the app's own start-up may not have set up yet.
                FFmpeg.getInstance().init(applicationContext)
                app.ytdlInitialized.set(true)
            }.onFailure {
                Log.e(TAG, "YoutubeDL init failed", it)
                return@coroutineScope Result.failure(errorData("YoutubeDL init failed: ${it.message}"))
            }

            // The update runs only while the app-wide success flag is false. ytdlUpdateAttempted
            // is set whether or not the update worked, and a failed update keeps the current
            // binary.
            if (!app.ytdlUpdateSucceeded.get()) {
                publish(progressFlow, url, PHASE_UPDATING_YTDL, -1, null, attempt, finalAttempt, finalResult)
                runCatching { setForeground(buildForegroundInfo("Updating yt-dlp...")) }
                runCatching {
                    YoutubeDL.getInstance().updateYoutubeDL(applicationContext)
                    app.ytdlUpdateSucceeded.set(true)
                    Log.i(TAG, "yt-dlp updated inside worker")
                }.onFailure { Log.w(TAG, "yt-dlp update failed (continuing with current binary): ${it.message}") }
                app.ytdlUpdateAttempted.set(true)
            }

            // Kept inside runCatching so a failing version query cannot abort the download.
            runCatching {
                Log.i(TAG, "yt-dlp version in use: ${YoutubeDL.getInstance().version(applicationContext)}")
            }

            publish(progressFlow, url, PHASE_FETCHING, -1, null, attempt, finalAttempt, finalResult)
            val downloader = SongDownloader(applicationContext)
            // The preference is read once here. Changing it while the work runs does not affect
            // this download.
            val downloadVideo = AppPreferences.downloadVideoForNewSongs.value
            Log.i(TAG, "Calling downloader.download() downloadVideo=$downloadVideo")
            val song = downloader.download(
                url = url,
                downloadVideo = downloadVideo,
            ) { pct, phase, line, currentAttempt ->
                val pctInt = pct.coerceIn(0f, 100f).toInt()
                // Every callback whose truncated value is a multiple of 10 is logged, so 40.2 and
                // 40.8 both log at 40.
                if (pctInt % 10 == 0) {
                    Log.d(TAG, "progress=$pctInt% phase=$phase attempt=${currentAttempt?.humanIndex}/${currentAttempt?.total} technique=${currentAttempt?.techniqueId} line=$line")
                }
                // A callback without attempt info keeps the last known attempt rather than
                // clearing it.
                attempt = currentAttempt ?: attempt
                publish(progressFlow, url, phase, pctInt, line, attempt, finalAttempt, finalResult)
                // Uses the same NOTIF_ID as the foreground info, so the foreground notification's
                // text is replaced in place. A notify failure is ignored.
                runCatching {
                    notificationManager().notify(
                        NOTIF_ID,
                        buildNotification(notifTextFor(phase, pctInt, currentAttempt)).build(),
                    )
                }
            }
            // The result is partial only when video was requested but no video path came back;
            // audio-only requests always count as complete.
            val resolvedFinalResult =
                if (!downloadVideo || !song.videoPath.isNullOrBlank()) FINAL_RESULT_COMPLETE
                else FINAL_RESULT_PARTIAL_FALLBACK
            finalAttempt = attempt
            finalResult = resolvedFinalResult
            publish(progressFlow, url, PHASE_DONE, 100, null, attempt, finalAttempt, finalResult)
            Log.i(TAG, "Download complete; upserting song id=${song.id} title=${song.title}")
            // The song must be merged before the import updates below, because they all address
            // the row by song.id.
            app.songRepository.mergeDownloadedMedia(song)
            Log.i(TAG, "Upsert complete")

            // Apply any import metadata passed with the work request.
            val pitchFromImport = inputData.getInt(KEY_IMPORT_PITCH, Int.MIN_VALUE)
            if (pitchFromImport != Int.MIN_VALUE) {
                app.songRepository.updatePitch(song.id, pitchFromImport)
                Log.d(TAG, "Applied import pitch=$pitchFromImport to ${song.id}")
            }
            val tagsCsv = inputData.getString(KEY_IMPORT_TAGS)
            if (!tagsCsv.isNullOrBlank()) {
                // For example "rock, ,live " becomes ["rock", "live"]; empty entries are dropped
                // before tagging.
                val tags = tagsCsv.split(",").map { it.trim() }.filter { it.isNotBlank() }
                tags.forEach { app.songRepository.addTagToSong(song.id, it) }
                Log.d(TAG, "Applied import tags='$tagsCsv' to ${song.id}")
            }
            val lyricsFromImport = inputData.getString(KEY_IMPORT_LYRICS)
            if (!lyricsFromImport.isNullOrBlank()) {
                // Lyrics without a stated source are recorded as "manual".
                val source = inputData.getString(KEY_IMPORT_LYRICS_SOURCE) ?: "manual"
                app.songRepository.updateLyrics(song.id, lyricsFromImport, source)
                Log.d(TAG, "Applied import lyrics (source=$source) to ${song.id}")
            }

            // Null values such as a missing final attempt are stored in the output Data as absent
            // keys.
            Result.success(
                workDataOf(
                    KEY_SONG_ID to song.id,
                    KEY_FINAL_TECHNIQUE_ID to finalAttempt?.techniqueId,
                    KEY_FINAL_TECHNIQUE_NAME to finalAttempt?.displayName,
                    KEY_FINAL_RESULT to finalResult,
                ),
            )
        } catch (cause: Throwable) {
            // A cancelled work ends with its cancellation, not as a failed download, whichever
            // profile attempt the cancellation reached.
            currentCoroutineContext().ensureActive()
            // The catch is reached only after ensureActive has rethrown for a cancelled job, so
            // only real failures are logged and reported from here.
            Log.e(TAG, "doWork() failed", cause)
            val userMessage = friendlyError(cause)
            finalAttempt = attempt
            finalResult = FINAL_RESULT_FAILED
            // The friendly message goes into the line slot of the final progress snapshot, next to
            // PHASE_ERROR.
            publish(progressFlow, url, PHASE_ERROR, -1, userMessage, attempt, finalAttempt, finalResult)
            Result.failure(errorData(userMessage, finalAttempt, finalResult))
        } finally {
            // Stops the never-ending collector so that coroutineScope can finish on every exit
            // path.
            reporterJob.cancel()
        }
    }

    /**
     * Replaces the flow's value with a full new snapshot, and the reporter coroutine forwards it
     * to setProgress.
     */
    private fun publish(
        flow: MutableStateFlow<androidx.work.Data>,
        url: String,
        phase: String,
        pct: Int,
        line: String?,
        attempt: SongDownloader.AttemptInfo?,
        finalAttempt: SongDownloader.AttemptInfo?,
        finalResult: String?,
    ) {
        flow.value = progressData(url, phase, pct, line, attempt, finalAttempt, finalResult)
    }

    /**
     * Example: phase PHASE_DOWNLOADING_AUDIO, pct 45, attempt 2 of 5 named "X" gives "Downloading
     * audio… 45% · 2/5 X". Starting, updating and error phases fall through to "Working...".
     */
    private fun notifTextFor(
        phase: String,
        pct: Int,
        attempt: SongDownloader.AttemptInfo?,
    ): String {
        val base = when (phase) {
            PHASE_FETCHING -> "Fetching metadata..."
            PHASE_DOWNLOADING -> "Downloading… $pct%"
            SongDownloader.PHASE_DOWNLOADING_AUDIO -> "Downloading audio… $pct%"
            SongDownloader.PHASE_DOWNLOADING_VIDEO -> "Downloading video… $pct%"
            PHASE_POSTPROCESSING -> "Converting audio..."
            PHASE_DONE -> "Finished"
            else -> "Working..."
        }
        return base + attempt?.let { " · ${it.humanIndex}/${it.total} ${it.displayName}" }.orEmpty()
    }

    /**
     * Builds the message from the exception's message, or its class name if there is none, plus
     * its cause's message. The two are joined by a newline and blanks are dropped.
     */
    private fun friendlyError(t: Throwable): String {
        val primary = t.message ?: t.javaClass.simpleName
        val secondary = t.cause?.message ?: ""
        val combined = listOf(primary, secondary).filter { it.isNotBlank() }.joinToString("\n")

        // Detect multi-attempt failure by looking for "All N download profiles failed"
        val allProfilesMatch = Regex("All (\\d+) download profiles failed").find(primary)
        val nAttempts = allProfilesMatch?.groupValues?.getOrNull(1)

        // For a multi-profile failure the combined text is searched; an auth-style error takes
        // precedence over a parse failure.
        if (!nAttempts.isNullOrBlank()) {
            // Check the last failure's messages for auth/permission errors
            val lastAuthFailed = combined.contains("HTTP Error 403") || combined.contains("Please sign in")
            val anyParseFailed = combined.contains("Unable to extract")

            return when {
                lastAuthFailed -> "Tried $nAttempts YouTube client profiles, but all failed; the last was denied (video may be private, age-restricted, or geo-blocked)"
                anyParseFailed -> "Tried $nAttempts YouTube client profiles, but yt-dlp could not parse the video (try restarting app to update yt-dlp)"
                else -> "Tried $nAttempts YouTube client profiles, but all failed"
            }
        }

        // Look at the topmost message for the technical error keywords.
        return when {
            // Order matters: "Please sign in" and the specific 403, 404 and 429 codes must be
            // checked before the broad "HTTP Error 4" branch, which would match them all.
            primary.contains("Please sign in") -> "YouTube blocked the request (try again later or update yt-dlp)"
            primary.contains("HTTP Error 403") -> "YouTube denied the request (video may be private, age-restricted, or geo-blocked)"
            primary.contains("HTTP Error 404") -> "Video not found — it may have been deleted or the URL is wrong"
            primary.contains("HTTP Error 429") -> "YouTube is rate-limiting downloads — wait a few minutes and try again"
            primary.contains("HTTP Error 4") -> {
                // For example "HTTP Error 410: Gone" yields code "410"; with no digit match it
                // falls back to "4xx".
                val code = Regex("HTTP Error (4\\d+)").find(primary)?.groupValues?.get(1) ?: "4xx"
                "YouTube returned an error ($code) — the video may be restricted or the URL invalid"
            }
            primary.contains("Unable to extract") -> "yt-dlp couldn't parse this URL (probably needs an update)"
            // "Connection" is matched case-sensitively, while "timed out" and "no space" are
            // matched after lowercasing.
            primary.contains("Connection") || primary.lowercase().contains("timed out") ->
                "Connection problem"
            primary.contains("ENOSPC") || primary.lowercase().contains("no space") ->
                "Out of storage"
            else -> primary.lines().firstOrNull { it.isNotBlank() } ?: primary
        }
    }

    /**
     * Truncates the raw output line to 200 characters to keep the Data payload small. A missing
     * attempt is shown as -1 for the index and total.
     */
    private fun progressData(
        url: String,
        phase: String,
        pct: Int,
        line: String?,
        attempt: SongDownloader.AttemptInfo?,
        finalAttempt: SongDownloader.AttemptInfo?,
        finalResult: String?,
    ): androidx.work.Data = workDataOf(
        KEY_URL to url,
        KEY_PHASE to phase,
        KEY_PCT to pct,
        KEY_LINE to line?.take(200),
        KEY_ATTEMPT_INDEX to (attempt?.humanIndex ?: -1),
        KEY_ATTEMPT_TOTAL to (attempt?.total ?: -1),
        KEY_ATTEMPT_ID to attempt?.techniqueId,
        KEY_ATTEMPT_NAME to attempt?.displayName,
        KEY_FINAL_TECHNIQUE_ID to finalAttempt?.techniqueId,
        KEY_FINAL_TECHNIQUE_NAME to finalAttempt?.displayName,
        KEY_FINAL_RESULT to finalResult,
    )

    /**
     * Both the attempt keys and the final technique keys are filled from the single attempt
     * argument. Callers without attempt info get -1 and absent names.
     */
    private fun errorData(
        msg: String,
        attempt: SongDownloader.AttemptInfo? = null,
        finalResult: String? = null,
    ) = workDataOf(
        KEY_ERROR to msg,
        KEY_ATTEMPT_INDEX to (attempt?.humanIndex ?: -1),
        KEY_ATTEMPT_TOTAL to (attempt?.total ?: -1),
        KEY_ATTEMPT_ID to attempt?.techniqueId,
        KEY_ATTEMPT_NAME to attempt?.displayName,
        KEY_FINAL_TECHNIQUE_ID to attempt?.techniqueId,
        KEY_FINAL_TECHNIQUE_NAME to attempt?.displayName,
        KEY_FINAL_RESULT to finalResult,
    )

    private fun notificationManager(): NotificationManager =
        applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Creates the channel only when it does not exist yet, so calling this before every
     * notification does no harm.
     */
    private fun ensureChannel() {
        val nm = notificationManager()
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW)
            nm.createNotificationChannel(channel)
        }
    }

    /**
     * Ongoing and alert-once, so the frequent progress re-notifies update the text without
     * sounding again.
     */
    private fun buildNotification(text: String): NotificationCompat.Builder {
        ensureChannel()
        return NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setContentTitle("PitchPlay download")
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(null)
    }

    private fun buildForegroundInfo(text: String): ForegroundInfo {
        val notif = buildNotification(text).build()
        // Android 14 and later require a foreground service type, here data sync; older versions
        // use the constructor without a type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundInfo(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(NOTIF_ID, notif)
        }
    }

    companion object {
        private const val TAG = "DownloadWorker"
        /**
         * Keys form the contract with callers: url and the import keys are inputs, and the rest
         * appear in progress or result Data.
         */
        const val KEY_URL = "url"
        const val KEY_PHASE = "phase"
        const val KEY_PCT = "pct"
        const val KEY_LINE = "line"
        const val KEY_SONG_ID = "song_id"
        const val KEY_ERROR = "error"
        const val KEY_ATTEMPT_INDEX = "attempt_index"
        const val KEY_ATTEMPT_TOTAL = "attempt_total"
        const val KEY_ATTEMPT_ID = "attempt_id"
        const val KEY_ATTEMPT_NAME = "attempt_name"
        const val KEY_FINAL_TECHNIQUE_ID = "final_technique_id"
        const val KEY_FINAL_TECHNIQUE_NAME = "final_technique_name"
        const val KEY_FINAL_RESULT = "final_result"
        const val KEY_IMPORT_PITCH = "import_pitch"
        const val KEY_IMPORT_TAGS = "import_tags"
        const val KEY_IMPORT_LYRICS = "import_lyrics"
        const val KEY_IMPORT_LYRICS_SOURCE = "import_lyrics_source"
        /**
         * The string values are what observers read under KEY_PHASE. The audio and video download
         * phases come from SongDownloader.
         */
        const val PHASE_STARTING = "starting"
        const val PHASE_UPDATING_YTDL = "updating_ytdl"
        const val PHASE_FETCHING = "fetching"
        const val PHASE_DOWNLOADING = "downloading"
        const val PHASE_POSTPROCESSING = "postprocessing"
        const val PHASE_DONE = "done"
        const val PHASE_ERROR = "error"
        /**
         * Written under KEY_FINAL_RESULT only once the work has ended, and absent while it is
         * still running.
         */
        const val FINAL_RESULT_COMPLETE = "complete"
        const val FINAL_RESULT_PARTIAL_FALLBACK = "partial_fallback"
        const val FINAL_RESULT_FAILED = "failed"
        const val CHANNEL_ID = "downloads"
        /**
         * Shared by the foreground info and each progress notify, so only one download
         * notification is shown.
         */
        const val NOTIF_ID = 1001
        const val WORK_TAG = "pp_download"
    }
}
