/*
 * Removes a song's local audio or video download, but only after the server is shown to hold the
 * same bytes. remove first checks the account, hashes the file and reads the sync generation
 * outside any transaction, then records these facts in a Plan. A first transaction checks each
 * fact again against the live database and file before clearing the song's path. A second
 * transaction deletes the file unless another song still points to it or the file changed. From
 * there on, failures only mark cleanup as pending.
 */
package com.evrario.pitchplay.data.cloudmedia

import androidx.room.withTransaction
import com.google.gson.JsonParser
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalMediaRemoval(
    private val db: PitchPlayDatabase,
    private val playback: MediaRemovalPlaybackGuard,
) {
    /**
     * detached tells whether the song's path was cleared. deleted, shared and cleanupPending then
     * say whether the file was removed, is still used by another song, or was left for later
     * cleanup.
     */
    data class Result(
        val detached: Boolean,
        val deleted: Boolean = false,
        val shared: Boolean = false,
        val cleanupPending: Boolean = false,
    )

    /**
     * Holds the values seen before the first transaction, so they can be compared with the live
     * state inside it.
     */
    private data class Plan(
        val path: String,
        val canonical: String,
        val digest: MediaDigest,
        val modified: Long,
        val generation: String,
    )

    /**
     * verifyRetention's default always throws, so a caller that omits it can never remove
     * anything.
     */
    suspend fun remove(
        owner: String,
        songId: String,
        role: String,
        verifyRetention: suspend (generationId: String, digest: MediaDigest) -> Unit = {
            _, _ -> throw IllegalStateException("Fresh server verification is required before removal.")
        },
        accountReady: () -> Boolean,
    ): Result = withContext(Dispatchers.IO) {
        require(role == "audio" || role == "video")
        if (!accountReady()) throw IllegalStateException("Sign in and review synchronization before removing a download.")
        val song = db.songDao().getById(songId)
            ?: throw IllegalStateException("Song is no longer available.")
        val originalPath = if (role == "audio") song.audioPath else song.videoPath
        // Nothing is attached for this role, so nothing is detached and no file is touched.
        if (originalPath.isNullOrBlank()) return@withContext Result(detached = false)
        val file = File(originalPath)
        if (!file.isFile) throw IllegalStateException("The local file is unavailable; its path was kept for review.")
        val canonical = file.canonicalPath
        // Called here before hashing and again inside the transaction just before the path is
        // cleared.
        playback.check(setOf(songId), setOf(canonical))
        val modified = file.lastModified()
        val digest = VerifiedMediaTransfer.digest(file)
        // The size and timestamp are read again after hashing, so a write that happens during
        // hashing makes the digest stale and stops the removal.
        if (file.lastModified() != modified || file.length() != digest.bytes) {
            throw IllegalStateException("The local file changed; retry after its transfer finishes.")
        }
        val generation = db.cloudSyncDao().binding(
            "https://sync.pitchplay.example",
            owner,
            "private",
        )?.generation ?: throw IllegalStateException("Sync this library before removing its download.")
        verifyRetention(generation, digest)
        val plan = Plan(
            path = originalPath,
            canonical = canonical,
            digest = digest,
            modified = modified,
            generation = generation,
        )
        // Re-validate everything inside the transaction before detaching the path from the song.
        db.withTransaction {
            if (!accountReady()) throw IllegalStateException("Account or recovery state changed; the download was kept.")
            val current = db.cloudSyncDao().binding(
                "https://sync.pitchplay.example",
                owner,
                "private",
            )
            // A null binding also differs from the planned generation, so a binding that has
            // disappeared aborts the removal.
            if (current?.generation != plan.generation) throw IllegalStateException("Server recovery changed; review synchronization first.")
            val live = db.songDao().getById(songId) ?: throw IllegalStateException("Required value was null.")
            val livePath = if (role == "audio") live.audioPath else live.videoPath
            if (livePath != plan.path) throw IllegalStateException("The download changed; please review it again.")
            val shadow = db.cloudSyncDao().shadow(
                "https://sync.pitchplay.example",
                owner,
                "private",
                "song",
                songId,
            )
            if (shadow?.generation != plan.generation) {
                throw IllegalStateException("Server acknowledgement belongs to an older recovery generation; sync and review first.")
            }
            // The server copy must match the exact local bytes before the file may go.
            val root = shadow?.shadowJson
                ?.let { JsonParser.parseString(it).asJsonObject.getAsJsonObject(role) }
            // The shadow's entry for this role must match both the hash and the byte count. With
            // no shadow JSON, both sides of the check are null and the removal is refused.
            if (root?.get("sha256")?.asString != plan.digest.sha256 ||
                root?.get("bytes")?.asLong != plan.digest.bytes
            ) throw IllegalStateException("Keep this file until its exact bytes are acknowledged on the server.")
            val stillIdentical = file.isFile &&
                file.canonicalPath == plan.canonical &&
                file.length() == plan.digest.bytes &&
                file.lastModified() == plan.modified
            if (!stillIdentical) throw IllegalStateException("The local file changed; it was kept.")
            playback.check(setOf(songId), setOf(plan.canonical))
            // Audio is cleared to an empty string and video to null. The scan below drops blank
            // paths, so both count as detached.
            val detached = if (role == "audio") live.copy(audioPath = "") else live.copy(videoPath = null)
            db.songDao().upsert(detached)
        }
        // The path is already detached; failures from here only leave the file for later cleanup.
        try {
            db.withTransaction {
                // Paths are compared in canonical form, so two different spellings of the same
                // file are still treated as shared.
                val remaining = db.songDao().getAll().flatMap { listOfNotNull(it.audioPath, it.videoPath) }
                    .filterNot { it.isBlank() }
                    .map { File(it).canonicalPath }
                    .toSet()
                // Another song still uses this file, so it is kept.
                if (plan.canonical in remaining) return@withTransaction Result(detached = true, shared = true)
                // The file is already gone, so there is nothing left to delete.
                if (!file.exists()) return@withTransaction Result(detached = true)
                val unchanged = file.isFile &&
                    file.canonicalPath == plan.canonical &&
                    file.length() == plan.digest.bytes &&
                    file.lastModified() == plan.modified
                if (!unchanged) {
                    return@withTransaction Result(detached = true, cleanupPending = true)
                }
                // deleted comes from the file.delete() result passed through unlink. A false
                // result leaves the file for later cleanup.
                val deleted = playback.unlink(setOf(songId), setOf(plan.canonical)) { file.delete() }
                if (deleted) Result(detached = true, deleted = true)
                else Result(detached = true, deleted = false, cleanupPending = true)
            }
        } catch (e: CancellationException) {
            // Cancellation is thrown again so the coroutine stops instead of being reported as
            // pending cleanup.
            throw e
        } catch (e: Exception) {
            // The path was already cleared in the first transaction, so any failure here still
            // reports the download as detached.
            Result(detached = true, cleanupPending = true)
        }
    }
}
