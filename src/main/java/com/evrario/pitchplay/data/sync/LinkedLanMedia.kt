/*
 * Exchanges selected media files with a peer over a sync connection. Both sides first swap offers
 * of media descriptors, and then they transfer each matched pair in turn. For each pair, a side
 * sends the file when its own descriptor is available and receives it otherwise. Sending streams
 * Base64 chunks with rising sequence numbers, then an end message carrying the hash, and waits for
 * an acknowledgement. Receiving writes the chunks to a temporary file, checks the size and
 * SHA-256, renames the file and passes it to attach before it acknowledges. The guard callback
 * runs before and between these steps.
 */
package com.evrario.pitchplay.data.sync

import android.util.Base64
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.UUID

internal class LinkedLanMedia(
    private val connection: SyncConnection,
    private val initiator: Boolean,
    private val directory: File,
    private val guard: suspend (LinkedMediaDescriptor) -> Unit,
    private val attach: suspend (LinkedMediaDescriptor, File) -> Unit
) {
    /**
     * Returns the number of matched pairs that were handled. Both peers run this method with
     * opposite values of initiator.
     */
    suspend fun exchange(selected: List<LanMediaFile>): Int {
        LinkedLanBoundary.validate(selected.map { it.descriptor })
        selected.forEach { guard(it.descriptor) }
        val descriptors = selected.map { it.descriptor }
        val offer = LinkedMediaOfferMessage(descriptors)
        // The initiator sends its offer before it reads, and the responder reads and validates
        // before it replies, so the two sides are never both waiting to receive.
        val remote = if (initiator) {
            connection.send(offer)
            val message = connection.receive()
                ?: throw SyncProtocolException(
                    "Connection closed while waiting for ${LinkedMediaOfferMessage::class.simpleName}"
                )
            val received = message as? LinkedMediaOfferMessage
                ?: throw SyncProtocolException(
                    "Expected ${LinkedMediaOfferMessage::class.simpleName} but got ${message.type}"
                )
            received.files
        } else {
            val message = connection.receive()
                ?: throw SyncProtocolException(
                    "Connection closed while waiting for ${LinkedMediaOfferMessage::class.simpleName}"
                )
            val received = message as? LinkedMediaOfferMessage
                ?: throw SyncProtocolException(
                    "Expected ${LinkedMediaOfferMessage::class.simpleName} but got ${message.type}"
                )
            LinkedLanBoundary.validate(received.files)
            connection.send(offer)
            received.files
        }
        // Both sides pass the initiator's descriptors as the first argument, so each side computes
        // the pairs from the same inputs in the same order.
        val pairs = if (initiator) {
            LinkedLanBoundary.matching(descriptors, remote)
        } else {
            LinkedLanBoundary.matching(remote, descriptors)
        }
        pairs.forEach { pair ->
            val descriptor = if (initiator) pair.first else pair.second
            guard(descriptor)
            if (descriptor.available) {
                // first throws if no selected file has the same key, and checkNotNull then
                // requires that the match has a local path.
                val local = selected.first {
                    LinkedLanBoundary.key(it.descriptor) == LinkedLanBoundary.key(descriptor)
                }
                send(checkNotNull(local.path) { "Required value was null." }, descriptor)
            } else receive(descriptor)
        }
        return pairs.size
    }

    private suspend fun send(file: File, descriptor: LinkedMediaDescriptor) {
        // Rechecks the file against the advertised size and hash, because the file may have
        // changed since the offer was built.
        require(file.isFile && file.length() == descriptor.bytes && LinkedLanBoundary.sha(file) == descriptor.sha256) {
            "Selected local media changed"
        }
        val transferKey = LinkedLanBoundary.key(descriptor)
        var total = 0L
        FileInputStream(file).use { input ->
            val buffer = ByteArray(65536)
            var sequence = 0
            guard(descriptor)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Stops if the file yields more bytes than were advertised while it is being
                // streamed.
                require(total + read <= descriptor.bytes)
                total += read
                connection.send(
                    LinkedMediaChunkMessage(
                        transferKey,
                        sequence,
                        Base64.encodeToString(buffer.copyOf(read), Base64.NO_WRAP)
                    )
                )
                sequence += 1
                guard(descriptor)
            }
        }
        // A file that became shorter during the read fails here, before the end message is sent.
        require(total == descriptor.bytes)
        guard(descriptor)
        connection.send(LinkedMediaEndMessage(transferKey, descriptor.sha256))
        val message = connection.receive()
            ?: throw SyncProtocolException("Connection closed while waiting for ${AckMessage::class.simpleName}")
        if (message !is AckMessage) {
            throw SyncProtocolException("Expected ${AckMessage::class.simpleName} but got ${message.type}")
        }
    }

    private suspend fun receive(descriptor: LinkedMediaDescriptor) {
        directory.mkdirs()
        val temporary = File.createTempFile("incoming-", ".tmp", directory)
        var destination: File? = null
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            val transferKey = LinkedLanBoundary.key(descriptor)
            var total = 0L
            var sequence = 0
            FileOutputStream(temporary).use { output ->
                guard(descriptor)
                var message = connection.receive()
                while (message is LinkedMediaChunkMessage) {
                    // The length limit of 87,384 matches a full 65,536-byte buffer: 65,536 / 3
                    // rounds up to 21,846 Base64 groups, and 21,846 × 4 = 87,384 characters.
                    require(message.key == transferKey && message.sequence == sequence && message.data.length <= 87_384)
                    sequence += 1
                    val data = Base64.decode(message.data, Base64.NO_WRAP)
                    // Empty or oversized chunks are rejected, as is any total that would exceed
                    // the advertised size.
                    require(data.isNotEmpty() && data.size <= 65536 && total + data.size <= descriptor.bytes)
                    total += data.size
                    digest.update(data)
                    output.write(data)
                    guard(descriptor)
                    message = connection.receive()
                }
                // Any other message, including null when the connection closes, ends the transfer
                // here.
                check(message is LinkedMediaEndMessage) { "Selected media transfer interrupted" }
                require(message.key == transferKey && message.sha256 == descriptor.sha256)
                @Suppress("BlockingMethodInNonBlockingContext")
                output.fd.sync()
            }
            // The digest is rendered as lowercase two-digit hex so that it can be compared with
            // the descriptor's hash string.
            val hash = digest.digest().joinToString("") { "%02x".format(it) }
            require(total == descriptor.bytes && hash == descriptor.sha256) { "Selected media integrity mismatch" }
            guard(descriptor)
            val extension = if (descriptor.role == "audio") "m4a" else "mp4"
            val target = File(directory, "${UUID.randomUUID()}.$extension")
            // renameTo returns false on failure, so the check throws and the catch block removes
            // the temporary file.
            check(temporary.renameTo(target))
            destination = target
            attach(descriptor, target)
            // Once attached, the media file is kept even if the acknowledgement fails.
            destination = null
            connection.send(AckMessage())
        } catch (failure: Throwable) {
            temporary.delete()
            destination?.delete()
            throw failure
        }
        // After a successful rename nothing normally remains at the temporary path, so this delete
        // only tidies up.
        temporary.delete()
    }
}
