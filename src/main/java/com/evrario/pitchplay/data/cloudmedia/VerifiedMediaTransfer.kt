/*
 * Moves media files to and from storage, checking each against a SHA-256 digest and byte count.
 * Upload digests the source first and requires the transport to report the same digest back.
 * Download resumes into a staging file, validates the reply's status, content range and length,
 * checks free space against a reserve, verifies the finished file, and only then renames it onto
 * the destination. The checkpoint callback runs between steps and before every chunk read, so a
 * throwing checkpoint aborts the work.
 */
package com.evrario.pitchplay.data.cloudmedia

import com.evrario.pitchplay.data.cloud.CloudHttpException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest

class VerifiedMediaTransfer(
    private val transport: MediaTransport,
    private val availableBytes: (File) -> Long = File::getUsableSpace,
    private val reserveBytes: Long = 128L shl 20,
    private val checkpoint: () -> Unit = {},
) {
    @Throws(CloudHttpException::class, IOException::class)
    fun upload(source: File): MediaDigest {
        val expected = digest(source, checkpoint)
        checkpoint()
        val actual = transport.upload(source, expected, checkpoint)
        // A completed upload whose reported digest differs from the local one still fails.
        if (actual != expected) throw MediaTransferException("upload_verification_failed")
        return expected
    }

    fun download(
        expected: MediaDigest,
        staging: File,
        destination: File,
    ): File {
        require(staging != destination)
        staging.parentFile!!.mkdirs()
        destination.parentFile!!.mkdirs()
        // A destination already holding the expected content is returned without any download.
        if (
            destination.isFile &&
            digest(destination, checkpoint) == expected
        ) {
            return destination
        }
        // Any other file at the destination is never overwritten.
        if (destination.exists()) {
            throw MediaTransferException("destination_collision")
        }
        // A staging file longer than expected cannot be a valid prefix, so it is discarded and the
        // download starts from zero.
        if (staging.length() > expected.bytes) staging.delete()

        var offset = staging.length()
        if (offset < expected.bytes) {
            checkpoint()
            ensureSpace(staging.parentFile!!, expected.bytes - offset)
            transport.download(expected, offset).use { download ->
                if (download.status == 200) {
                    // Status 200 carries the whole file, so writing restarts from byte zero and
                    // the output is truncated instead of appended.
                    offset = 0L
                } else if (download.status != 206) {
                    throw MediaTransferException("download_rejected")
                }
                // For a 1000-byte file resumed at offset 400 the range must read exactly "bytes
                // 400-999/1000".
                if (
                    download.status == 206 &&
                    download.contentRange !=
                    "bytes $offset-${expected.bytes - 1L}/${expected.bytes}"
                ) {
                    throw MediaTransferException("invalid_range")
                }
                // In that example the body must be 600 bytes, the amount still missing.
                if (download.length != expected.bytes - offset) {
                    throw MediaTransferException("invalid_length")
                }
                // Append to the partial file when resuming, otherwise start it over.
                FileOutputStream(staging, offset > 0L).use { output ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        checkpoint()
                        val read = download.input.read(buffer)
                        if (read < 0) break
                        // A chunk larger than the remaining byte count is rejected before it is
                        // written.
                        if (read > expected.bytes - offset) {
                            throw MediaTransferException("excess_bytes")
                        }
                        // Space is rechecked before each chunk because other writers can consume
                        // storage mid-download.
                        ensureSpace(staging.parentFile!!, expected.bytes - offset)
                        output.write(buffer, 0, read)
                        offset += read
                    }
                    // Flushes to the device so verification and rename see durable bytes.
                    output.fd.sync()
                }
            }
        }
        // Catches a stream that ended early, and also covers a staging file that was already full
        // length.
        if (staging.length() != expected.bytes) {
            throw MediaTransferException("incomplete_download")
        }
        if (digest(staging, checkpoint) != expected) {
            // Deleting the bad copy makes the next attempt start fresh instead of resuming corrupt
            // data.
            staging.delete()
            throw MediaTransferException("download_verification_failed")
        }
        checkpoint()
        if (!staging.renameTo(destination)) {
            throw MediaTransferException("publication_failed")
        }
        return destination
    }

    @Throws(MediaTransferException::class)
    private fun ensureSpace(
        directory: File,
        remaining: Long,
    ) {
        // With 500 MiB usable, 372 MiB remains after the reserve and must cover the remaining
        // bytes.
        if (availableBytes(directory) - reserveBytes < remaining) {
            throw MediaTransferException("device_storage_low")
        }
    }

    companion object {
        fun digest(
            file: File,
            checkpoint: () -> Unit = {},
        ): MediaDigest {
            // Missing or empty files are rejected, so a digest always covers at least one byte.
            if (!file.isFile || file.length() <= 0L) {
                throw MediaTransferException("source_unavailable")
            }
            val digest = MessageDigest.getInstance("SHA-256")
            var bytes = 0L
            file.inputStream().use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    checkpoint()
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                    bytes += read
                }
            }
            // The hash is rendered as lowercase hex, two characters per byte, paired with the
            // count actually read.
            return MediaDigest(
                digest.digest().joinToString("") { "%02x".format(it) },
                bytes,
            )
        }
    }
}
