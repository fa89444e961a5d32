package com.evrario.pitchplay.data.sync

import android.content.Context
import android.util.Log
import com.evrario.pitchplay.data.db.Song
import com.evrario.pitchplay.data.repo.SongRepository
import java.io.File
import java.io.FileOutputStream

class SyncRepository(
    private val context: Context,
    private val songRepository: SongRepository,
) {

    private suspend fun receiveAudioFile(
        conn: SyncConnection,
        songId: String,
        expectedSize: Long = 0L,
        onProgress: ((percent: Int) -> Unit)? = null,
    ): File? {
        val audioDir = File(context.filesDir, "audio").apply { mkdirs() }
        val file = File(audioDir, "$songId.m4a.tmp")
        // songId is part of the file name, so a value containing path separators or ".." could
        // resolve outside audioDir; canonical paths catch that.
        if (!file.canonicalFile.toPath().startsWith(audioDir.canonicalFile.toPath())) {
            Log.w("SyncRepository", "Rejected audio path for $songId")
            // The rejected file's chunks are still drained so the next receive() starts after
            // them. The first non-chunk message, normally its end message, is consumed too.
            var skipped = conn.receive()
            while (skipped is AudioChunkMessage) {
                skipped = conn.receive()
            }
            return null
        }
        var bytesReceived = 0L

        FileOutputStream(file).use { fos ->
            var msg = conn.receive()
            var chunksReceived = 0
            while (msg is AudioChunkMessage) {
                // A gap or reorder is only logged. The bytes are still appended in arrival order,
                // so the SHA-256 check is what rejects a bad file.
                if (msg.seq != chunksReceived) {
                    Log.w("SyncRepository", "Out-of-order chunk for $songId")
                }
                val bytes = android.util.Base64.decode(msg.data, android.util.Base64.NO_WRAP)
                fos.write(bytes)
                bytesReceived += bytes.size
                chunksReceived++
                if (expectedSize > 0 && onProgress != null) {
                    // For example, 512000 of 2048000 bytes reports 25.
                    onProgress((bytesReceived * 100 / expectedSize).toInt())
                }
                msg = conn.receive()
            }

            // Any other terminating message leaves a partial file, which is deleted.
            if (msg !is AudioEndMessage) {
                file.delete()
                return null
            }

            fos.flush()
            val actualSha = sha256File(file)
            if (actualSha != msg.sha256) {
                Log.e("SyncRepository", "Audio SHA-256 mismatch for $songId")
                file.delete()
                return null
            }
        }

        // The file keeps its ".tmp" suffix.
        return file
    }

    private fun existingVideoFile(songId: String): File? {
        val videoDir = File(context.filesDir, "video")
        if (!videoDir.isDirectory) return null
        return videoDir.listFiles()
            ?.firstOrNull {
                // Partial ".tmp" and empty files are skipped. Any extension matches, as long as
                // the base name equals songId.
                it.isFile &&
                    !it.name.endsWith(".tmp") &&
                    it.nameWithoutExtension == songId &&
                    it.length() > 0L
            }
    }

    private suspend fun reconcileVideoPaths(songs: List<Song>): List<Song> =
        songs.map { song ->
            val discoveredFile = existingVideoFile(song.id)
            val currentPathMissing = song.videoPath?.isNotBlank() == true &&
                !File(song.videoPath).exists()
            when {
                discoveredFile != null && song.videoPath != discoveredFile.absolutePath -> {
                    songRepository.inTransaction {
                        // The row is re-read inside the transaction, and is only changed if
                        // videoPath still equals the value read earlier. A concurrent update
                        // therefore wins.
                        val freshSong = songRepository.getSong(song.id) ?: return@inTransaction song
                        val updated = if (freshSong.videoPath == song.videoPath) {
                            freshSong.copy(videoPath = discoveredFile.absolutePath)
                        } else {
                            freshSong
                        }
                        if (updated != freshSong) {
                            songRepository.upsert(updated)
                        }
                        updated
                    }
                }
                discoveredFile == null && song.videoPath?.isNotBlank() == true && currentPathMissing -> {
                    songRepository.inTransaction {
                        val freshSong = songRepository.getSong(song.id) ?: return@inTransaction song
                        val updated = if (freshSong.videoPath == song.videoPath) {
                            freshSong.copy(videoPath = null)
                        } else {
                            freshSong
                        }
                        if (updated != freshSong) {
                            songRepository.upsert(updated)
                        }
                        updated
                    }
                }
                else -> song
            }
        }
}
