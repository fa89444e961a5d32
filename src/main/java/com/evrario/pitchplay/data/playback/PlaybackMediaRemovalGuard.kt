/*
 * Blocks removal of a downloaded song while the attached player's current item matches one of the
 * given song ids or canonical file paths. Attaching, detaching and both checks all run on the main
 * thread, so the player field is only touched there. unlink runs the removal action only after the
 * check passes, inside the same main-thread block.
 */
package com.evrario.pitchplay.data.playback

import android.os.Looper

import androidx.media3.common.Player

import com.evrario.pitchplay.data.cloudmedia.MediaRemovalPlaybackGuard

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object PlaybackMediaRemovalGuard : MediaRemovalPlaybackGuard {
    private var player: Player? = null

    fun attach(value: Player) {
        // Both the caller and the player's application looper must be the main looper, or this
        // throws IllegalStateException.
        check(Looper.myLooper() == Looper.getMainLooper() && value.applicationLooper == Looper.getMainLooper())
        player = value
    }

    fun detach(value: Player) {
        check(Looper.myLooper() == Looper.getMainLooper())
        // Detaching some other player leaves the attached one in place.
        if (player === value) player = null
    }

    private fun requireUnused(
        ids: Set<String>,
        paths: Set<String>,
    ) {
        // With no player or no current item, nothing is in use and removal may proceed.
        val current = player?.currentMediaItem ?: return
        val uri =
            current.localConfiguration
                ?.uri
        // Compare canonical paths so different aliases of one file still match.
        val currentPath =
            uri?.takeIf { it.scheme in setOf("file", null) }?.path?.let { File(it).canonicalPath }
        // Only file-scheme or schemeless URIs give a path. Other schemes yield null, so only the
        // media id is compared.
        check(current.mediaId !in ids && currentPath !in paths) {
            "This is the current playback selection. Select another song before removing its download."
        }
    }

    override suspend fun check(
        songIds: Set<String>,
        canonicalPaths: Set<String>,
    ) = withContext(Dispatchers.Main.immediate) { requireUnused(songIds, canonicalPaths) }

    override suspend fun unlink(
        songIds: Set<String>,
        canonicalPaths: Set<String>,
        action: () -> Boolean,
    ): Boolean =
        withContext(Dispatchers.Main.immediate) {
            requireUnused(songIds, canonicalPaths)
            // The check and the action run back to back with no suspension point, so other
            // main-thread work cannot change the current item between them.
            action()
        }
}
