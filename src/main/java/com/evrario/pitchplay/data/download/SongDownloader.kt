/*
 * Downloads a YouTube video's audio, and optionally its video, into app-private storage with
 * youtubedl-android, trying client profiles one after another in the order ProfileRegistry ranks
 * them. Each attempt builds a yt-dlp request from the profile's options and runs it with a
 * progress callback mapped onto one 0..100 range, with audio filling the first half and video the
 * second. Title, artist and duration come from the info JSON that yt-dlp writes next to the audio
 * file. Every completed attempt records a success or failure for its profile, which reorders later
 * downloads. If audio succeeds but video fails, later profiles retry only the video, and the
 * audio-only song is returned when no retry succeeds.
 */
package com.evrario.pitchplay.data.download

import android.content.Context
import android.util.Log
import com.evrario.pitchplay.data.db.Song
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Applies the per-profile yt-dlp options to a base [YoutubeDLRequest].
 * The user agent is only set when the profile defines one.
 */
internal fun YoutubeDLRequest.applyProfileOptions(profile: ClientProfile) {
    // Example: a profile whose player client is c with one extra argument k=v adds
    // --extractor-args youtube:player_client=c;k=v.
    addOption("--extractor-args", SongDownloader.buildExtractorArgs(profile))
    profile.userAgent?.let { addOption("--user-agent", it) }
    // Each header becomes its own --add-headers option in the form name:value.
    profile.extraHttpHeaders.forEach { (name, value) ->
        addOption("--add-headers", "$name:$value")
    }
}

/**
 * Returns null when the key is absent, holds JSON null, or holds a blank string, which lets the
 * callers chain fallbacks with the elvis operator.
 */
internal fun JsonObject.optStringOrNull(name: String): String? {
    val element = this[name] ?: return null
    if (element.isJsonNull) return null
    return element.asString.takeIf { it.isNotBlank() }
}

/**
 * Returns 0.0 when the key is absent, holds JSON null, or holds a value that cannot be read as a
 * number.
 */
internal fun JsonObject.optDoubleOrZero(name: String): Double {
    val element = this[name] ?: return 0.0
    if (element.isJsonNull) return 0.0
    return runCatching { element.asDouble }.getOrDefault(0.0)
}

/**
 * Downloads a YouTube URL to disk using youtubedl-android, on-device.
 *
 * Waterfall strategy: iterates through [ClientProfile]s in the order given by
 * [ProfileRegistry]. If a profile fails, the next one is tried. If audio
 * succeeded but video failed with every remaining profile, the audio-only
 * song is returned.
 */
class SongDownloader(private val context: Context) {

    /**
     * Describes the current attempt for progress reporting: index is zero-based within the ordered
     * profile list and total is that list's size.
     */
    data class AttemptInfo(
        val techniqueId: String,
        val displayName: String,
        val index: Int,
        val total: Int,
    ) {
        val humanIndex: Int get() = index + 1
    }

    /**
     * Both directory getters create the folder when it is missing, so yt-dlp always has an
     * existing output directory.
     */
    fun audioDir(): File =
        File(context.filesDir, "audio").apply { if (!exists()) mkdirs() }

    fun videoDir(): File =
        File(context.filesDir, "video").apply { if (!exists()) mkdirs() }

    /**
     * Download audio (and optionally video) for a YouTube URL.
     *
     * onProgress receives (progress 0..100, phase, line, attemptInfo).
     * The attemptInfo parameter carries which technique / profile is being tried.
     */
    suspend fun download(
        url: String,
        downloadVideo: Boolean = true,
        onProgress: (Float, String, String, AttemptInfo) -> Unit = { _, _, _, _ -> },
    ): Song = withContext(Dispatchers.IO) {
        // A URL without an extractable id fails at once, before any profile is tried or any stats
        // are recorded.
        val videoId = YouTubeUrl.extractId(url)
            ?: throw IllegalStateException("Could not extract YouTube video id from: $url")

        val orderedProfiles = ProfileRegistry.getOrderedProfiles(context)

        var lastError: Throwable? = null
        // Set once audio has succeeded but video has not; from then on, each later loop pass skips
        // the audio step.
        var partialResult: PartialResult? = null

        for ((i, profile) in orderedProfiles.withIndex()) {
            // Waits 1.5 s before every attempt except the first; no wait follows the last attempt.
            if (i > 0) delay(PROFILE_BACKOFF_MS.milliseconds)
            val attemptInfo = AttemptInfo(profile.id, profile.displayName, i, orderedProfiles.size)

            Log.i(TAG, "Trying profile ${profile.id} (${i + 1}/${orderedProfiles.size}) " +
                "extractorArgs=${buildExtractorArgs(profile)} headers=${profile.extraHttpHeaders.keys}")

            val partial = partialResult
            // The profile is recorded as a failure here only when its video retry fails, and as a
            // success when it returns the song with a video path.
            if (partial != null) {
                // Audio already succeeded with an earlier profile; only retry the video.
                onProgress(50f, PHASE_DOWNLOADING_VIDEO, "Trying ${profile.displayName} for video", attemptInfo)
                val videoResult = runCatching {
                    downloadVideoWithProfile(url, videoId, profile, attemptInfo, onProgress)
                }
                videoResult.getOrElse { e ->
                    lastError = e
                    runCatching { ProfileRegistry.recordFailure(context, profile.id) }
                    Log.w(TAG, "Video-only retry failed for profile ${profile.id}: ${e.message}")
                    continue
                }.let { videoPath ->
                    runCatching { ProfileRegistry.recordSuccess(context, profile.id) }
                    return@withContext partial.song.copy(videoPath = videoPath)
                }
            }

            onProgress(0f, PHASE_DOWNLOADING_AUDIO, "Trying ${profile.displayName}", attemptInfo)
            // The returns inside this block leave download directly, because runCatching is
            // inline; only exceptions reach the getOrElse below.
            val attemptedResult = runCatching {
                val song = downloadAudioWithProfile(url, videoId, profile, attemptInfo, onProgress)

                if (!downloadVideo) {
                    // Stats writes are wrapped in runCatching so that a preferences error cannot
                    // turn a finished download into a failed attempt.
                    runCatching { ProfileRegistry.recordSuccess(context, profile.id) }
                    return@withContext song
                }

                // Try video with this profile.
                onProgress(50f, PHASE_DOWNLOADING_VIDEO, "Trying ${profile.displayName} for video", attemptInfo)
                // Wrapping a video failure carries the already downloaded audio song out of
                // runCatching, so the fallback handling can keep it.
                val videoPath = try {
                    downloadVideoWithProfile(url, videoId, profile, attemptInfo, onProgress)
                } catch (e: Throwable) {
                    throw PartialDownloadException(song, e)
                }
                runCatching { ProfileRegistry.recordSuccess(context, profile.id) }
                song.copy(videoPath = videoPath)
            }
            val result = attemptedResult.getOrElse { e ->
                lastError = e
                // A profile whose audio worked but whose video failed is still counted as a
                // failure in its stats.
                runCatching { ProfileRegistry.recordFailure(context, profile.id) }
                Log.w(TAG, "Profile ${profile.id} failed before a complete result: ${e.message}")
                // Only the first partial success is kept, because once partialResult is set every
                // later pass takes the video-only branch above.
                if (e is PartialDownloadException) {
                    partialResult = PartialResult(e.song, attemptInfo)
                }
                continue
            }
            return@withContext result
        }

        // Reached only after the loop has run out of profiles; a kept audio-only song is preferred
        // over throwing an error.
        partialResult?.let { partial ->
            onProgress(
                100f,
                PHASE_DOWNLOADING_VIDEO,
                "Using partial fallback from ${partial.attemptInfo.displayName}",
                partial.attemptInfo,
            )
            Log.i(
                TAG,
                "Returning best partial result from ${partial.attemptInfo.techniqueId} " +
                    "after video failed across ${orderedProfiles.size} techniques"
            )
            return@withContext partial.song
        }

        // ALL profiles exhausted. Build a detailed error message.
        throw buildAllProfilesFailedError(orderedProfiles, lastError)
    }

    // ================================================================
    // Internal: per-profile download methods
    // ================================================================

    private fun downloadAudioWithProfile(
        url: String,
        videoId: String,
        profile: ClientProfile,
        attemptInfo: AttemptInfo,
        onProgress: (Float, String, String, AttemptInfo) -> Unit,
    ): Song {
        val dir = audioDir()
        val req = YoutubeDLRequest(url).apply {
            // Asks for the best audio-only format and falls back to the best combined format; -x
            // then extracts audio, and --audio-format converts it to m4a.
            addOption("-f", "bestaudio/best")
            addOption("-x")
            addOption("--audio-format", "m4a")
            // The info JSON written here is what parseInfoJson reads for the song's metadata.
            addOption("--write-info-json")
            addOption("--no-playlist")
            addOption("--no-mtime")
            applyProfileOptions(profile)
            // Retry at the downloader level too
            addOption("--retries", "3")
            addOption("--force-ipv4")
            // Naming outputs by video id lets the code locate the audio and info files afterwards
            // without parsing yt-dlp output.
            addOption("-o", File(dir, "%(id)s.%(ext)s").absolutePath)
        }

        // Audio progress is halved into 0..50; for example, yt-dlp's 60 is reported as 30.
        YoutubeDL.getInstance().execute(req, null) { progress, _, line ->
            onProgress(progress * 0.5f, PHASE_DOWNLOADING_AUDIO, line, attemptInfo)
        }

        // These paths are built from the output template; the audio path is stored on the song
        // without checking that the file exists.
        val infoFile = File(dir, "$videoId.info.json")
        val audioFile = File(dir, "$videoId.m4a")
        val meta = parseInfoJson(infoFile, fallbackTitle = videoId)

        return Song(
            id = videoId,
            url = url,
            title = meta.title,
            artist = meta.artist,
            durationSec = meta.durationSec,
            audioPath = audioFile.absolutePath,
            videoPath = null,
            addedAt = System.currentTimeMillis(),
            lyricsSource = "none",
        )
    }

    private fun downloadVideoWithProfile(
        url: String,
        videoId: String,
        profile: ClientProfile,
        attemptInfo: AttemptInfo,
        onProgress: (Float, String, String, AttemptInfo) -> Unit,
    ): String {
        val dir = videoDir()
        // Removes earlier files for this id first, so the lookup after the download can only match
        // this run's output.
        deleteFilesForVideoId(dir, videoId)

        val req = YoutubeDLRequest(url).apply {
            // Tries formats from left to right: mp4 video up to 720p, any video up to 720p, any
            // mp4 video, any video, then combined formats.
            addOption(
                "-f",
                "bestvideo[height<=720][ext=mp4]/bestvideo[height<=720]/bestvideo[ext=mp4]/bestvideo/best[ext=mp4]/best"
            )
            addOption("--no-playlist")
            addOption("--no-mtime")
            applyProfileOptions(profile)
            addOption("--retries", "3")
            addOption("--force-ipv4")
            addOption("-o", File(dir, "%(id)s.%(ext)s").absolutePath)
        }

        // Video progress maps onto 50..100; for example, yt-dlp's 40 is reported as 70.
        YoutubeDL.getInstance().execute(req, null) { progress, _, line ->
            onProgress(50f + progress * 0.5f, PHASE_DOWNLOADING_VIDEO, line, attemptInfo)
        }

        // The video extension is not known in advance, so the file is found by its base name; if
        // none is found, the attempt counts as failed.
        val videoFile = dir.listFiles()
            ?.firstOrNull { it.isFile && it.nameWithoutExtension == videoId }
            ?: throw IllegalStateException("Video request completed but no output file was found for $videoId")

        Log.i(TAG, "Video downloaded: ${videoFile.absolutePath}")
        return videoFile.absolutePath
    }

    // ================================================================
    // Helpers
    // ================================================================

    data class Meta(val title: String, val artist: String?, val durationSec: Int)

    private data class PartialResult(
        val song: Song,
        val attemptInfo: AttemptInfo,
    )

    /**
     * Used only to carry the audio song out of a failed attempt; its message and cause come from
     * the video error.
     */
    private class PartialDownloadException(
        val song: Song,
        cause: Throwable,
    ) : IllegalStateException(cause.message, cause)

    private fun parseInfoJson(json: File, fallbackTitle: String): Meta {
        /**
         * A missing or unparseable info file still produces a song, titled with the video id and
         * with no artist and zero duration.
         */
        if (!json.exists()) return Meta(fallbackTitle, null, 0)
        return runCatching {
            parseInfoJsonText(json.readText(), fallbackTitle)
        }.getOrDefault(Meta(fallbackTitle, null, 0))
    }

    /**
     * A failed delete is ignored, and a directory that cannot be listed is skipped entirely.
     */
    private fun deleteFilesForVideoId(dir: File, videoId: String) {
        val matches = dir.listFiles()
            ?.filter { it.isFile && it.nameWithoutExtension == videoId }
            ?: return

        matches.forEach { file ->
            runCatching { file.delete() }
        }
    }

    companion object {
        private const val TAG = "SongDownloader"
        private const val PROFILE_BACKOFF_MS = 1500L
        const val PHASE_DOWNLOADING_AUDIO = "downloading_audio"
        const val PHASE_DOWNLOADING_VIDEO = "downloading_video"

        /**
         * Build the `extractorArgs` value for a given [ClientProfile].
         */
        internal fun buildExtractorArgs(profile: ClientProfile): String {
            val parts = buildList {
                add("player_client=${profile.playerClient}")
                addAll(profile.extraExtractorArgs)
            }
            return parts.joinToString(separator = ";", prefix = "youtube:")
        }

        /**
         * Throws when the text is not a JSON object; parseInfoJson turns that into the fallback
         * metadata.
         */
        internal fun parseInfoJsonText(raw: String, fallbackTitle: String): Meta {
            val obj = JsonParser.parseString(raw).asJsonObject
            // A track name, when present, wins over the video title, so music metadata takes
            // precedence.
            val title = obj.optStringOrNull("track")
                ?: obj.optStringOrNull("title")
                ?: fallbackTitle
            // Tries these keys in order and uses the first one that is non-blank; the artist stays
            // null if none of them is.
            val artist = obj.optStringOrNull("artist")
                ?: obj.optStringOrNull("creator")
                ?: obj.optStringOrNull("uploader")
                ?: obj.optStringOrNull("channel")
                ?: obj.optStringOrNull("channel_handle")
                ?: obj.optStringOrNull("uploader_id")
            // Converts the duration to whole seconds, dropping the fraction; for example, 212.9
            // becomes 212.
            val duration = obj.optDoubleOrZero("duration").toInt()
            // The blank checks cover a blank fallbackTitle; values read from the JSON are already
            // non-blank.
            return Meta(title.ifBlank { fallbackTitle }, artist?.ifBlank { null }, duration)
        }

        private fun buildAllProfilesFailedError(
            profiles: List<ClientProfile>,
            lastError: Throwable?,
        ): IllegalStateException {
            // lastError is null only when no attempt ran, for example when the profile list is
            // empty.
            return if (lastError != null) {
                val technique = profiles.joinToString(", ") { it.id }
                IllegalStateException(
                    buildString {
                        append("All ")
                        append(profiles.size)
                        append(" download profiles failed")
                        // In runProfileAttempts the list passed here holds only failed profiles,
                        // so it may be empty while lastError is still set.
                        if (technique.isNotBlank()) {
                            append(" (tried: ")
                            append(technique)
                            append(')')
                        }
                        lastError.message?.takeIf { it.isNotBlank() }?.let {
                            append(": ")
                            append(it)
                        }
                    },
                    lastError,
                )
            } else {
                IllegalStateException("All download profiles failed")
            }
        }

        /**
         * Runs [attempt] for each profile in order until one succeeds, waiting
         * [backoffMs] between attempts. A failure in [onSuccess] counts as a
         * failed attempt.
         */
        internal suspend fun <T> runProfileAttempts(
            profiles: List<ClientProfile>,
            backoffMs: Long,
            onAttemptStart: (profile: ClientProfile, index: Int, total: Int) -> Unit = { _, _, _ -> },
            onSuccess: (profile: ClientProfile) -> Unit = {},
            onFailure: (profile: ClientProfile, error: Throwable) -> Unit = { _, _ -> },
            attempt: suspend (profile: ClientProfile) -> T,
        ): T {
            // Generic form of the waterfall used by download, without its audio-only fallback, to
            // let the retry loop run apart from yt-dlp.
            var lastError: Throwable? = null
            val failedIds = mutableListOf<String>()
            for ((i, profile) in profiles.withIndex()) {
                // Unlike download, a zero or negative backoff skips the wait altogether.
                if (i > 0 && backoffMs > 0) delay(backoffMs.milliseconds)
                onAttemptStart(profile, i, profiles.size)
                val result = runCatching {
                    // Because onSuccess runs inside runCatching, an exception it throws sends this
                    // profile to onFailure and moves on to the next profile.
                    attempt(profile).also { onSuccess(profile) }
                }
                result.getOrElse { e ->
                    lastError = e
                    failedIds += profile.id
                    onFailure(profile, e)
                    continue
                }.let { success ->
                    return success
                }
            }
            // Filtering keeps the profiles' original order; if a profile id appears twice in the
            // list and fails once, both entries match the filter.
            throw buildAllProfilesFailedError(profiles.filter { it.id in failedIds }, lastError)
        }
    }
}
