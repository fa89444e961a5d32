package com.evrario.pitchplay.data.sync

import android.content.Context
import android.util.Base64
import android.util.Log
import com.evrario.pitchplay.data.db.Song
import java.io.File

class SyncRepository(private val context: Context) {
    /**
     * Stream a song's video file to the peer, or tell it we have none. Reads the local path first,
     * then falls back to the on-disk conventional name in case the song record didn't cache the path.
     */
    private suspend fun sendVideoFile(conn: SyncConnection, song: Song, onProgress: ((Int) -> Unit)? = null) {
        val fromCache = song.videoPath?.takeIf { it.isNotBlank() }?.let { File(it) }
            ?.takeIf { it.exists() && it.length() > 0 }
        val file = fromCache ?: existingVideoFile(song.id)
        if (file == null) {
            conn.send(SkipVideoMessage(song.id))
            return
        }
        val ext = file.extension.ifBlank { "mp4" }
        // The hash covers the whole file before any chunk goes out, so the file is read twice.
        val sha = sha256File(file)
        val totalSize = file.length()
        conn.send(VideoStartMessage(song.id, totalSize, ext))
        var seq = 0
        var sentBytes = 0L
        file.inputStream().buffered(64 * 1024).use { input ->
            val buf = ByteArray(64 * 1024)
            var read: Int
            while (input.read(buf).also { read = it } != -1) {
                // copyOf(read) trims the buffer, so a short final read sends no leftover bytes
                // from the previous chunk.
                conn.send(VideoChunkMessage(song.id, seq++, Base64.encodeToString(buf.copyOf(read), Base64.NO_WRAP)))
                sentBytes += read
                if (onProgress != null && totalSize > 0) {
                    // Percent of bytes sent, e.g. 32768 of 131072 gives 25. The totalSize guard
                    // avoids dividing by zero for an empty file.
                    onProgress(((sentBytes * 100L) / totalSize).toInt())
                }
            }
        }
        conn.send(VideoEndMessage(song.id, sha))
    }

    /**
     * Receives a video as a temporary file. Returns the file once its SHA-256 matches the sender's,
     * or null if the transfer was interrupted or the hash did not match.
     */
    private suspend fun receiveVideoFile(conn: SyncConnection, songId: String, ext: String, expectedSize: Long = 0, onProgress: ((Int) -> Unit)? = null): File? {
        val videoDir = File(context.filesDir, "video").apply { mkdirs() }
        val safeExt = ext.ifBlank { "mp4" }
        val outFile = File(videoDir, "$songId.$safeExt.tmp")
        // The canonical-path check stops a songId or extension containing path segments such as
        // ".." from writing outside the video directory.
        if (!outFile.canonicalFile.toPath().startsWith(videoDir.canonicalFile.toPath())) {
            Log.e("SyncRepository", "Video file name for $songId resolves outside the video directory")
            return null
        }

        outFile.outputStream().use { out ->
            var receivedSize = 0L
            var expectedSeq = 0
            while (true) {
                when (val msg = conn.receive()) {
                    is VideoChunkMessage -> {
                        // A sequence gap is only logged and the chunk is still written; the
                        // SHA-256 check at the end rejects a misassembled file.
                        if (msg.seq != expectedSeq) {
                            Log.w("SyncRepository", "Out-of-order video chunk for $songId")
                        }
                        expectedSeq++
                        val bytes = Base64.decode(msg.data, Base64.NO_WRAP)
                        out.write(bytes)
                        receivedSize += bytes.size.toLong()
                        if (onProgress != null && expectedSize > 0) {
                            onProgress(((receivedSize * 100L) / expectedSize).toInt())
                        }
                    }
                    is VideoEndMessage -> {
                        out.flush()
                        // Verify SHA-256
                        val actualSha = sha256File(outFile)
                        if (actualSha != msg.sha256) {
                            Log.e("SyncRepository", "Video SHA-256 mismatch for $songId")
                            outFile.delete()
                            return null
                        }
                        return outFile
                    }
                    else -> {
                        // Got a different message type mid-stream. Abandon.
                        outFile.delete()
                        return null
                    }
                }
            }
        }
        return null
    }
}
