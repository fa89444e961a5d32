/*
 * Helpers for fetching an update APK: metered-network and free-space checks, streaming into a part
 * file within size bounds, and SHA-256 verification against the release. Each check reports a
 * problem by throwing from require.
 */
package com.evrario.pitchplay.data.update

import java.io.File
import java.io.InputStream
import java.security.MessageDigest

internal object UpdateDownload {
    fun requireTransferAllowed(allowMetered: Boolean, activeMetered: Boolean) {
        // Refuses only when the active connection is metered and metered transfers are not
        // allowed.
        require(allowMetered || !activeMetered) {
            "Update deferred: waiting for an unmetered connection"
        }
    }

    fun verify(file: File, release: UpdateRelease) {
        require(file.isFile && file.length() == release.bytes) { "Update file size changed" }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Produces lowercase hex, so the comparison is case-sensitive against release.sha256.
        val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
        require(sha256 == release.sha256) { "Update integrity check failed" }
    }

    fun receive(
        input: InputStream,
        part: File,
        release: UpdateRelease,
        checkTransfer: () -> Unit,
    ) {
        try {
            part.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                var bytes = 0L
                while (true) {
                    // Called before every read, so the caller can abort mid-transfer by throwing.
                    checkTransfer()
                    val read = input.read(buffer)
                    if (read < 0) break
                    bytes += read
                    require(bytes <= release.bytes) { "APK exceeds expected size" }
                    output.write(buffer, 0, read)
                }
                require(bytes == release.bytes) { "APK download was incomplete" }
                // Forces the written bytes to storage before the file is verified.
                output.fd.sync()
            }
            verify(part, release)
        } catch (error: Exception) {
            // Any failure, including an abort from checkTransfer, removes the partial file before
            // rethrowing.
            part.delete()
            throw error
        }
    }

    fun requireSpace(
        available: Long,
        bytes: Long,
        reserve: Long,
        downloading: Boolean,
    ) {
        // Example: 50 MiB bytes and a 20 MiB reserve need 120 MiB while downloading and 70 MiB
        // otherwise. The message rounds to whole MiB downward.
        val required = bytes * (if (downloading) 2 else 1) + reserve
        require(available >= required) {
            "Update deferred: need ${required / 1_048_576} MiB free; " +
                "${available / 1_048_576} MiB available"
        }
    }
}
