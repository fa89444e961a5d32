package com.evrario.pitchplay.data.sync

import android.content.Context
import android.util.Log
import com.evrario.pitchplay.data.db.JumpPoint
import com.evrario.pitchplay.data.db.Song
import com.evrario.pitchplay.data.repo.SongRepository
import java.io.File

class SyncRepository(
    private val context: Context,
    private val songRepository: SongRepository,
) {

    companion object {
        private const val TAG = "SyncRepository"
    }

    // Resolves a file name inside the given directory, or null if it would land elsewhere.
    private fun fileInDir(dir: File, name: String): File? {
        val file = File(dir, name)
        // The trailing separator keeps a sibling such as "audio2" from passing the prefix check.
        // The canonical path resolves ".." and symlinks before comparing.
        val basePath = dir.canonicalPath + File.separator
        return file.takeIf { it.canonicalPath.startsWith(basePath) }
    }

    // Moves a temp file into place, falling back to copy + delete when rename fails.
    private fun commitTmpFile(tmpFile: File, targetFile: File): Boolean {
        if (!tmpFile.exists()) return false
        // The old target is removed first, because renameTo can fail when the destination already
        // exists.
        if (targetFile.exists()) targetFile.delete()
        if (tmpFile.renameTo(targetFile)) return true
        // The copy fallback covers a rename that fails, for example across filesystems. Any
        // exception from it yields false.
        return runCatching {
            tmpFile.copyTo(targetFile, overwrite = true)
            tmpFile.delete()
            true
        }.getOrDefault(false)
    }

    /** Commits the received temp files and writes the patched song metadata, tags and jump points. */
    private suspend fun commitChanges(
        songChanges: List<MetadataPatchMessage>,
        tmpAudioPaths: Map<String, File>,
        tmpVideoPaths: Map<String, File>,
        decisions: List<SyncDecision>,
        localSongs: Map<String, Song>,
        localTags: Map<String, List<String>>
    ) {
        // This check runs before any temp file is moved, so a refused sync commits nothing.
        if (linkedLibrary()) {
            throw IllegalStateException("Account boundary changed; use private sync or explicit share/import")
        }
        val audioDir = File(context.filesDir, "audio").apply { mkdirs() }
        val videoDir = File(context.filesDir, "video").apply { mkdirs() }
        for ((songId, tmpFile) in tmpAudioPaths) {
            val targetFile = fileInDir(audioDir, "$songId.m4a") ?: continue
            commitTmpFile(tmpFile, targetFile)
        }
        val videoCommittedBySong = mutableMapOf<String, String>()
        for ((songId, tmpFile) in tmpVideoPaths) {
            // The final video name is the temp path without ".tmp", e.g. "clip.mp4.tmp" becomes
            // "clip.mp4".
            val finalName = tmpFile.path.removeSuffix(".tmp")
            val finalFile = File(finalName)
            if (commitTmpFile(tmpFile, finalFile)) {
                videoCommittedBySong[songId] = finalFile.absolutePath
            }
        }
        for (patch in songChanges) {
            val songId = patch.songId
            val local = localSongs[songId]

            val audioFile = fileInDir(audioDir, "$songId.m4a")
            // If the audio file is missing, the song keeps its local audioPath, or "" when there
            // is no local song.
            val audioPath = if (audioFile != null && audioFile.exists()) audioFile.absolutePath else local?.audioPath ?: ""

            // A video committed in this sync wins. After that comes the local path if its file
            // still exists, then existingVideoFile.
            val videoPath = videoCommittedBySong[songId]
                ?: local?.videoPath?.takeIf { it.isNotBlank() && File(it).exists() }
                ?: existingVideoFile(songId)?.absolutePath

            // Metronome settings always come from the local song. Play count and last-played take
            // the larger value, so merging never lowers them.
            val song = Song(
                id = songId,
                url = patch.url,
                title = patch.title,
                artist = patch.artist,
                durationSec = patch.durationSec,
                pitchSemitones = patch.pitchSemitones,
                speedPercent = patch.speedPercent ?: localSongs[songId]?.speedPercent ?: 100,
                metronomeBpm = local?.metronomeBpm ?: 120,
                metronomeTimeSig = local?.metronomeTimeSig ?: "4/4",
                audioPath = audioPath,
                lyricsJson = patch.lyrics,
                lyricsSource = patch.lyricsSource,
                addedAt = patch.addedAt,
                lastPlayedAt = listOfNotNull(patch.lastPlayedAt, local?.lastPlayedAt).maxOrNull(),
                playCount = maxOf(patch.playCount, local?.playCount ?: 0),
                videoPath = videoPath,
                sortOrder = patch.sortOrder,
                updatedAt = System.currentTimeMillis()
            )
            songRepository.upsert(song)
            val existingLocalTags = localTags[songId].orEmpty()
            val patchTags = patch.tagNames
            Log.d(TAG, "commit $songId: existing tags=$existingLocalTags -> patch=$patchTags")
            songRepository.setTagsForSong(songId, patchTags, existingLocalTags)
            songRepository.setJumpPoints(songId, patch.jumpPoints.map { jp ->
                JumpPoint(songId = songId, positionMs = jp.positionMs, label = jp.label)
            })
        }
    }

    private fun cleanupTempFiles() {
        // listFiles returns null when the directory is absent, which the safe call skips.
        File(context.filesDir, "audio").listFiles { f -> f.name.endsWith(".m4a.tmp") }?.forEach { it.delete() }
        File(context.filesDir, "video").listFiles { f -> f.name.endsWith(".tmp") }?.forEach { it.delete() }
        context.cacheDir.listFiles { f -> f.name.endsWith(".apk.tmp") }?.forEach { it.delete() }
    }

    private fun buildSummary(
        received: Int, audioReceived: Int, pushed: Int, videoReceived: Int = 0
    ): String = buildList {
        if (received > 0) add("$received song(s) received")
        if (pushed > 0) add("$pushed song(s) sent")
        if (audioReceived > 0) add("$audioReceived audio file(s) transferred")
        if (videoReceived > 0) add("$videoReceived video file(s) transferred")
    }.joinToString(", ").ifEmpty { "Libraries already in sync" }
}
