/*
 * Turns a stored Song into shareable pieces: a JSON package, copied audio, lyrics text and a title
 * or URL line. It then wraps the selected pieces in an Android send Intent. buildShareParts only
 * measures the pieces for the picker. buildMultiShareIntent writes the selected files into
 * cacheDir/song_packages and exposes them through FileProvider URIs. Both paths rebuild the
 * package with buildPackage and serialize it with the same Gson instance. The reported package
 * size therefore matches what writeToFile later writes.
 */
package com.evrario.pitchplay.data.share

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.evrario.pitchplay.data.db.Song
import java.io.File
import java.time.Instant

/**
 * Builds the `.pitchplay.text` content for a song and hands it to Android's share-sheet.
 */
class SongPackageExporter(private val context: Context) {

    /**
     * With serializeNulls, absent optional fields such as speed_percent still appear as explicit
     * null keys rather than being omitted.
     */
    private val gson = GsonBuilder().setPrettyPrinting().serializeNulls().create()

    fun buildPackage(song: Song, tags: List<String>): SongPackageJson {
        // Epoch millis become an ISO-8601 UTC string, so 0 gives "1970-01-01T00:00:00Z".
        val addedAtIso = Instant.ofEpochMilli(song.addedAt).toString()
        val exportedAtIso = Instant.now().toString()
        val device = "${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE}"

        // An empty tag list and blank or null lyrics both become null here, so the JSON records
        // null rather than [] or an empty lyrics object.
        return SongPackageJson(
            1,
            SongData(
                id = song.id,
                title = song.title,
                artist = song.artist,
                duration_sec = song.durationSec,
                pitch_semitones = song.pitchSemitones,
                added_at = addedAtIso,
                tags = tags.ifEmpty { null },
            ),
            SourcesData(song.url, "youtube", null, song.lyricsSource),
            song.lyrics?.takeIf { it.isNotBlank() }?.let { LyricsData(it) },
            MetaData("2026-9-40", exportedAtIso, device),
        )
    }

    fun writeToFile(pkg: SongPackageJson, displayName: String): File {
        // Uses the same folder as sharedDir. Calling mkdirs on an existing folder is harmless.
        val dir = File(context.cacheDir, "song_packages").apply { mkdirs() }
        // The name is sanitized and truncated before the extension is appended, so the extension
        // always survives.
        val filename = sanitizeFilename(displayName) + ".pitchplay.text"
        val file = File(dir, filename)
        // Line endings are normalized to LF so the file's bytes do not vary with the platform's
        // separator.
        val json = gson.toJson(pkg).replace("\r\n", "\n")
        file.writeText(json, Charsets.UTF_8)
        return file
    }

    // ── Multi-part export ─────────────────────────────────────────────────────

    /**
     * Returns metadata about each discrete part so the UI can show checkboxes.
     * No files are written.
     */
    fun buildShareParts(song: Song, tags: List<String>): List<SharePart> {
        val titleArtist = buildTitleArtistText(song)
        val lyrics = song.lyrics ?: ""
        val pkg = buildPackage(song, tags)
        // This is measured with the same pretty-printed serializer, so it approximates the size
        // writeToFile will produce.
        val packageBytes = gson.toJson(pkg).toByteArray(Charsets.UTF_8).size.toLong()

        val audioFile = song.audioPath?.takeIf { it.isNotBlank() }?.let { File(it) }
        // A blank path, a missing file or a zero-length file all give 0 bytes, which marks the
        // audio part unavailable.
        val audioBytes = audioFile?.takeIf { it.exists() }?.length() ?: 0L

        // There are always five parts in this order. Title/artist and the package are always
        // available, even when the song has no URL, audio or lyrics.
        return listOf(
            SharePart(
                type = SharePartType.TITLE_ARTIST,
                label = "Song title & artist",
                sizeLabel = formatBytes(titleArtist.toByteArray(Charsets.UTF_8).size.toLong()),
                isAvailable = true,
            ),
            SharePart(
                type = SharePartType.VIDEO_URL,
                label = "Video URL",
                sizeLabel = formatBytes(song.url.toByteArray(Charsets.UTF_8).size.toLong()),
                isAvailable = song.url.isNotBlank(),
            ),
            SharePart(
                type = SharePartType.AUDIO_FILE,
                label = "Audio file",
                sizeLabel = if (audioBytes > 0) formatBytes(audioBytes) else "not available",
                sizeWarning = if (audioBytes >= AUDIO_WARN_BYTES)
                    "Large file (${formatBytes(audioBytes)}) — some apps may refuse it"
                else null,
                isAvailable = audioBytes > 0,
            ),
            SharePart(
                type = SharePartType.LYRICS,
                label = "Lyrics",
                sizeLabel = if (lyrics.isNotBlank())
                    formatBytes(lyrics.toByteArray(Charsets.UTF_8).size.toLong())
                else "none stored",
                isAvailable = lyrics.isNotBlank(),
            ),
            SharePart(
                type = SharePartType.PITCHPLAY_PACKAGE,
                label = "PitchPlay song file",
                sizeLabel = formatBytes(packageBytes),
                isAvailable = true,
            ),
        )
    }

    /**
     * Builds the best [Intent] for the [selectedTypes]:
     * - If only text parts selected → single ACTION_SEND (text/plain)
     * - If files are included → FileProvider URIs + ACTION_SEND or ACTION_SEND_MULTIPLE
     */
    fun buildMultiShareIntent(
        song: Song,
        tags: List<String>,
        selectedTypes: Set<SharePartType>,
        displayName: String,
    ): Intent {
        // An empty selection returns a bare Intent with no action and no extras.
        if (selectedTypes.isEmpty()) return Intent()

        // The sanitized name is used only for file names. Subjects keep the raw displayName.
        val safeTitle = sanitizeFilename(displayName)

        // Text body = selected TITLE_ARTIST and VIDEO_URL joined by newlines
        val textParts = buildList {
            if (SharePartType.TITLE_ARTIST in selectedTypes) add(buildTitleArtistText(song))
            if (SharePartType.VIDEO_URL in selectedTypes && song.url.isNotBlank()) add(song.url)
        }
        // If only VIDEO_URL is selected and the URL is blank, the body is empty.
        val body = textParts.joinToString("\n").trim()

        val fileUris = mutableListOf<Uri>()
        val mimeTypes = mutableListOf<String>()

        // Audio
        if (SharePartType.AUDIO_FILE in selectedTypes) {
            // This applies the same rule as buildShareParts: the file must exist and be non-empty.
            // Otherwise the part is silently skipped.
            val audio = song.audioPath?.let { File(it) }?.takeIf { it.exists() && it.length() > 0 }
            if (audio != null) {
                val dest = File(sharedDir(), "$safeTitle.m4a")
                // The copy always gets the fixed name "<title>.m4a" and replaces any earlier copy
                // with that name.
                audio.copyTo(dest, overwrite = true)
                fileUris += fileUri(dest)
                mimeTypes += "audio/mp4"
            }
        }

        // Lyrics
        if (SharePartType.LYRICS in selectedTypes) {
            // Blank lyrics produce no file, even if LYRICS was selected.
            song.lyrics?.takeIf { it.isNotBlank() }?.let { lyrics ->
                val dest = File(sharedDir(), "$safeTitle lyrics.txt")
                dest.writeText(lyrics, Charsets.UTF_8)
                fileUris += fileUri(dest)
                mimeTypes += "text/plain"
            }
        }

        // PitchPlay package
        if (SharePartType.PITCHPLAY_PACKAGE in selectedTypes) {
            val pkg = buildPackage(song, tags)
            // writeToFile sanitizes displayName itself, so the package lands beside the other
            // files as "<safeTitle>.pitchplay.text".
            val pkgFile = writeToFile(pkg, displayName)
            fileUris += fileUri(pkgFile)
            mimeTypes += "text/plain"
        }

        // ── Build the right intent ────────────────────────────────────────────

        return when {
            // Pure text — no files
            fileUris.isEmpty() -> Intent(Intent.ACTION_SEND).apply {
                // No file was produced, so only the joined text body is sent.
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, body)
                putExtra(Intent.EXTRA_SUBJECT, displayName)
                // Setting the read-grant flag here does nothing harmful, since no URI is attached.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // Single file
            fileUris.size == 1 -> Intent(Intent.ACTION_SEND).apply {
                // mimeTypes is appended in step with fileUris, so index 0 describes the only file.
                type = mimeTypes[0]
                putExtra(Intent.EXTRA_STREAM, fileUris[0])
                // Any title or URL text travels alongside the file only when there is some.
                if (body.isNotEmpty()) putExtra(Intent.EXTRA_TEXT, body)
                putExtra(Intent.EXTRA_SUBJECT, displayName)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // Multiple files
            else -> Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                // Pick a common mime if all match, otherwise */*
                type = if (mimeTypes.distinct().size == 1) mimeTypes[0] else "*/*"
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(fileUris))
                if (body.isNotEmpty()) putExtra(Intent.EXTRA_TEXT, body)
                putExtra(Intent.EXTRA_SUBJECT, displayName)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
    }

    // Shares a single package file
    fun shareIntent(file: File): Intent {
        val uri = fileUri(file)
        return Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            // nameWithoutExtension strips only the last extension, so "Song.pitchplay.text" gives
            // the subject "Song.pitchplay".
            putExtra(Intent.EXTRA_SUBJECT, file.nameWithoutExtension)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /**
     * This joins title and artist with a hyphen, while buildTitleArtistText uses an em dash. Both
     * fall back to the bare title when the artist is null or blank.
     */
    fun displayName(song: Song) = if (!song.artist.isNullOrBlank())
        "${song.title} - ${song.artist}" else song.title

    // ── Private helpers ───────────────────────────────────────────────────────

    private fun buildTitleArtistText(song: Song) =
        if (!song.artist.isNullOrBlank()) "${song.title} — ${song.artist}" else song.title

    /**
     * The authority must match the FileProvider declared for this package, and the file must lie
     * under one of its configured paths.
     */
    private fun fileUri(file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

    private fun sharedDir(): File =
        File(context.cacheDir, "song_packages").apply { mkdirs() }

    /**
     * Each of / \ : * ? " < > | becomes "_", then the result is cut to 120 characters. For
     * example, "AC/DC: Live" becomes "AC_DC_ Live".
     */
    private fun sanitizeFilename(name: String) =
        name.replace(Regex("[/\\\\:*?\"<>|]"), "_").take(120)

    companion object {
        // Units step at 1,024, so 1536 gives "1.5 KB" and 1,048,576 gives "1.0 MB". Negative input
        // also gives "0 B". The decimal separator follows the default locale.
        fun formatBytes(bytes: Long): String = when {
            bytes <= 0L -> "0 B"
            bytes < 1_024L -> "$bytes B"
            bytes < 1_048_576L -> "%.1f KB".format(bytes / 1_024.0)
            else -> "%.1f MB".format(bytes / 1_048_576.0)
        }
    }
}
