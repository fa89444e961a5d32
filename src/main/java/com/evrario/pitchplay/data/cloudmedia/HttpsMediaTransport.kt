/*
 * Moves media blobs to and from a remote store over HTTPS. Each request addresses the blob by its
 * expected SHA-256 and carries a bearer token and a generation header. upload streams a file at a
 * fixed length and accepts only a "verified" JSON receipt, returning the digest the server
 * reports. download opens a GET, ranged when resuming, and hands the open stream to the caller
 * inside a MediaDownload. Both attach a shared watchdog that disconnects the connection, and both
 * cancel it and disconnect when finished; for downloads that happens only in close, so callers
 * must close the result.
 */
package com.evrario.pitchplay.data.cloudmedia

import com.google.gson.JsonParser
import com.evrario.pitchplay.data.cloud.CloudHttpException
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class HttpsMediaTransport(
    private val token: String,
    private val generation: String,
    private val abortCheck: () -> Unit = {},
) : MediaTransport {
    companion object {
        /**
         * One daemon thread serves every transport instance, so watch tasks run one after another
         * and a slow abortCheck delays the rest.
         */
        private val watchdog: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "cloud-media-watchdog").apply { isDaemon = true }
        }
    }

    // Disconnects once abortCheck throws or the transfer has run for more than eight minutes.
    private fun HttpURLConnection.watch(): ScheduledFuture<*> {
        val started = System.nanoTime()
        return watchdog.scheduleAtFixedRate({
            try {
                abortCheck()
                if (System.nanoTime() - started > TimeUnit.MINUTES.toNanos(8)) disconnect()
            } catch (_: Exception) {
                // Any exception from abortCheck counts as a request to abort the transfer.
                disconnect()
            }
        }, 1, 1, TimeUnit.SECONDS)
    }

    private fun connection(expected: MediaDigest, method: String): HttpURLConnection =
        (URL("https://sync.pitchplay.example/api/v1/blobs/${expected.sha256}").openConnection() as HttpURLConnection).apply {
            // With redirects off, a 3xx status reaches the non-2xx checks instead of being
            // followed with the Authorization header.
            instanceFollowRedirects = false
            requestMethod = method; connectTimeout = 15_000; readTimeout = 30_000
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("X-PitchPlay-Generation", generation)
            // Identity encoding keeps Content-Length and Range offsets in raw blob bytes.
            setRequestProperty("Accept-Encoding", "identity")
        }

    override fun upload(source: File, expected: MediaDigest, checkpoint: () -> Unit): MediaDigest {
        val connection = connection(expected, "PUT")
        val timer = connection.watch()
        try {
            connection.doOutput = true
            // Fixed-length streaming sends the body unbuffered and needs the file to hold exactly
            // expected.bytes, or the write or close fails.
            connection.setFixedLengthStreamingMode(expected.bytes)
            connection.setRequestProperty("Content-Type", "application/octet-stream")
            FileInputStream(source).use { input ->
                connection.outputStream.use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Runs before each 64 KiB read, so a throwing checkpoint stops the upload
                        // between chunks.
                        checkpoint()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                    }
                }
            }
            if (connection.responseCode !in 200..299) throw CloudHttpException(connection.responseCode)
            val receipt = connection.inputStream.use { it.readBytesBounded(4096) }
            val body = JsonParser.parseString(String(receipt, Charsets.UTF_8)).asJsonObject
            if (body.get("status")?.asString != "verified") throw MediaTransferException("upload_unverified")
            // Returns the server's digest for the caller to compare; missing fields throw, and
            // MediaDigest rejects a malformed hash or a non-positive size.
            return MediaDigest(body.get("sha256").asString, body.get("bytes").asLong)
        } finally {
            timer.cancel(false)
            connection.disconnect()
        }
    }

    override fun download(expected: MediaDigest, offset: Long): MediaDownload {
        val connection = connection(expected, "GET")
        val timer = connection.watch()
        try {
            // A 200 reply means the server ignored the range and resends the whole blob, which
            // callers can tell from status or contentRange.
            if (offset > 0) connection.setRequestProperty("Range", "bytes=$offset-")
            val status = connection.responseCode
            if (status !in setOf(200, 206)) throw CloudHttpException(status)
            val stream = connection.inputStream
            return object : MediaDownload {
                override val status = status
                override val length = connection.getHeaderFieldLong("Content-Length", -1)
                override val contentRange = connection.getHeaderField("Content-Range")
                override val input = stream
                override fun close() {
                    try {
                        input.close()
                    } finally {
                        timer.cancel(false)
                        connection.disconnect()
                    }
                }
            }
        } catch (e: Exception) {
            timer.cancel(false)
            connection.disconnect()
            throw e
        }
    }

    private fun InputStream.readBytesBounded(max: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            // With max 4096, a chunk that would push the total to 4097 fails before it is written.
            if (output.size() + read > max) throw MediaTransferException("invalid_receipt")
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }
}
