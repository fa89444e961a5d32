package com.evrario.pitchplay.data.playback

import android.content.Context
import android.net.Uri

import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

import com.evrario.pitchplay.R
import com.evrario.pitchplay.data.db.Song

import java.io.File

/**
 * Cap (in characters) for titles and artists shown in the browse tree; longer text is cut
 * and ends with an ellipsis.
 */
private const val BROWSE_TITLE_MAX_CHARS = 34

/** Truncates `text` to [maxChars] characters, ending with `…` when anything was cut. */
private fun truncate(
    text: String,
    maxChars: Int,
): String =
    if (text.length <= maxChars) {
        // Text of exactly maxChars characters stays whole, with no ellipsis.
        text
    } else {
        // Keeps one character free for the ellipsis, so the result never exceeds maxChars. A
        // 40-character title becomes 33 characters plus "…" (34 in all), or fewer if the cut lands
        // after spaces.
        text.take(maxChars - 1).trimEnd() + "…"
    }

/**
 * App-owned placeholder album art set on every playable item built by [toMediaItem]: an
 * `android.resource://` URI pointing at a drawable in our own package.
 */
val PLACEHOLDER_ARTWORK_URI: Uri =
    Uri.parse(
        "android.resource://com.evrario.pitchplay/${R.drawable.ic_auto_artwork}",
    )

/**
 * Converts this [Song] to a playable [MediaItem] for the media session.
 *
 * The audio file at [Song.audioPath] is exposed through the app's FileProvider, and the same
 * URI is also set as request metadata. The displayed artist carries the pitch readout (see
 * [nowPlayingArtist]), while the song's pitch, speed and undecorated artist travel in the
 * metadata extras.
 *
 * @throws IllegalArgumentException if the song has no audio path.
 */
fun Song.toMediaItem(context: Context): MediaItem {
    // Fails fast with IllegalArgumentException naming the song id, before any content URI is built
    // for a blank path.
    require(audioPath.isNotBlank()) {
        "Song '$id' has no audio file — cannot build a MediaItem (audioPath is blank)"
    }
    // FileProvider throws IllegalArgumentException when the file lies outside the provider's
    // configured roots, and the authority must match the declared provider.
    val audioUri =
        FileProvider.getUriForFile(
            context.applicationContext,
            "com.evrario.pitchplay.fileprovider",
            File(audioPath),
        )
    // A blank artist counts as absent. The extras then carry "" and the display line shows only
    // the pitch readout, or nothing.
    val baseArtist = artist?.takeIf { it.isNotBlank() }

    return MediaItem.Builder()
        .setMediaId(id)
        .setUri(audioUri)
        // The same content URI is also offered through the request metadata.
        .setRequestMetadata(
            MediaItem.RequestMetadata
                .Builder()
                .setMediaUri(audioUri)
                .build(),
        ).setMediaMetadata(
            MediaMetadata
                .Builder()
                .setTitle(title)
                .setArtist(nowPlayingArtist(baseArtist, pitchSemitones))
                .setIsBrowsable(false)
                .setIsPlayable(true)
                .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                // App-owned placeholder art, a resolvable URI on our own package.
                .setArtworkUri(PLACEHOLDER_ARTWORK_URI)
                .setExtras(
                    bundleOf(
                        "semitones" to pitchSemitones,
                        "speed_percent" to speedPercent,
                        // The undecorated artist, kept apart from the pitch-decorated
                        // display artist above.
                        "base_artist" to (baseArtist.orEmpty()),
                    ),
                ).build(),
        ).build()
}

/** Pitch readout for the artist line; null when there is no pitch offset. */
fun pitchDisplay(semitones: Int): String? =
    when {
        // An explicit plus sign for raises, so +3 reads "Pitch +3".
        semitones > 0 -> "Pitch +$semitones"
        // Negative values already carry their minus sign ("Pitch -2"). Zero falls through to null,
        // so an unshifted song adds no readout.
        semitones < 0 -> "Pitch $semitones"
        else -> null
    }

/**
 * Joins the non-blank base artist and the pitch readout with a bullet separator; null when
 * neither is present.
 */
fun nowPlayingArtist(
    baseArtist: String?,
    semitones: Int,
): String? =
    listOfNotNull(baseArtist?.takeIf { it.isNotBlank() }, pitchDisplay(semitones))
        .joinToString("  •  ")
        .takeIf { it.isNotBlank() }

/**
 * Builds a [MediaItem] for use in the browse tree.
 *
 * Unlike [toMediaItem], no URI, request metadata or artwork is attached; title and artist are
 * truncated to [BROWSE_TITLE_MAX_CHARS], and only pitch and speed are carried in the extras.
 */
fun Song.toBrowsableMediaItem(): MediaItem {
    // Same extras keys as toMediaItem, but without "base_artist".
    val browseExtras =
        bundleOf(
            "semitones" to pitchSemitones,
            "speed_percent" to speedPercent,
        )
    return MediaItem
        .Builder()
        .setMediaId(id)
        .setMediaMetadata(
            MediaMetadata
                .Builder()
                // Cap long titles ourselves so the browse row shows a clean label.
                .setTitle(truncate(title, BROWSE_TITLE_MAX_CHARS))
                .setArtist(
                    artist
                        ?.takeIf { it.isNotBlank() }
                        ?.let { truncate(it, BROWSE_TITLE_MAX_CHARS) },
                ).setIsBrowsable(false)
                .setIsPlayable(true)
                .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                .setExtras(browseExtras)
                .build(),
        ).build()
}

/**
 * Root item for the Android Auto browse tree.
 */
fun browseRootMediaItem(rootId: String): MediaItem =
    MediaItem
        .Builder()
        .setMediaId(rootId)
        .setMediaMetadata(
            MediaMetadata
                .Builder()
                .setTitle("PitchPlay")
                .setIsBrowsable(true)
                .setIsPlayable(false)
                .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                .build(),
        ).build()

/** Creates a browsable folder item with an explicit media type. */
fun browseFolderMediaItem(
    mediaId: String,
    title: String,
): MediaItem =
    MediaItem
        .Builder()
        .setMediaId(mediaId)
        .setMediaMetadata(
            MediaMetadata
                .Builder()
                .setTitle(title)
                .setIsBrowsable(true)
                .setIsPlayable(false)
                .setMediaType(MediaMetadata.MEDIA_TYPE_PLAYLIST)
                .build(),
        ).build()
