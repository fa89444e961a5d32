/*
 * Declares the byte transport behind VerifiedMediaTransfer; both calls work against an expected
 * MediaDigest and may throw HTTP or I/O errors.
 */
package com.evrario.pitchplay.data.cloudmedia

import com.evrario.pitchplay.data.cloud.CloudHttpException
import java.io.File
import java.io.IOException

interface MediaTransport {
    @Throws(CloudHttpException::class, IOException::class)
    fun upload(
        source: File,
        expected: MediaDigest,
        checkpoint: () -> Unit,
    ): MediaDigest

    /**
     * The offset is the byte count already staged; callers validate the returned status, range and
     * length against it.
     */
    @Throws(CloudHttpException::class, IOException::class)
    fun download(
        expected: MediaDigest,
        offset: Long,
    ): MediaDownload
}
