/*
 * Decides how two LAN peers exchange media, then checks and pairs their media offers. Callers
 * choose a Mode, validate each side's descriptor list, and match entries by song-and-role key,
 * hash and size. sha computes a file's SHA-256 as lowercase hex.
 */
package com.evrario.pitchplay.data.sync

import com.evrario.pitchplay.data.personalsync.PersonalMediaReference
import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest

object LinkedLanBoundary {
    enum class Mode {
        LEGACY,
        MEDIA,
        SHARE_IMPORT,
    }

    /**
     * MEDIA needs both sides linked and peer version 1. Both linked at version 2, or only one side
     * linked, gives SHARE_IMPORT.
     */
    fun mode(localLinked: Boolean, peerLinked: Boolean, peerVersion: Int): Mode =
        if (!localLinked && !peerLinked) Mode.LEGACY
        else if (localLinked && peerLinked && peerVersion == 1) Mode.MEDIA
        else Mode.SHARE_IMPORT

    /**
     * Any one signal is enough. A null user, unlocked storage and empty scopes give false.
     */
    fun hasPrivateOwnership(boundUserId: String?, storageLocked: Boolean, scopes: List<String>) =
        boundUserId != null || storageLocked || scopes.any { it == "private" || it.startsWith("restore-review:") }

    fun key(value: LinkedMediaDescriptor) = "${value.songId}/${value.role}"
    /**
     * Each failed require throws IllegalArgumentException on the first bad entry. An empty list
     * passes.
     */
    fun validate(files: List<LinkedMediaDescriptor>) {
        require(files.size <= 1000) { "Select at most 1000 media files per session" }
        val seen = mutableSetOf<String>()
        for (file in files) {
            require(file.songId.length in 1..200 && file.role in setOf("audio", "video"))
            // Constructed only for its own checks on hash and size.
            PersonalMediaReference(file.sha256, file.bytes)
            // Keys like "song1/audio" must be unique, so a song can appear at most once as audio
            // and once as video.
            require(seen.add(key(file))) { "Duplicate media selection" }
        }
    }

    /** Pairs entries with the same key, hash and size where exactly one side has the file available. */
    fun matching(initiator: List<LinkedMediaDescriptor>, responder: List<LinkedMediaDescriptor>): List<Pair<LinkedMediaDescriptor, LinkedMediaDescriptor>> {
        validate(initiator); validate(responder)
        // validate has already rejected duplicate keys, so associateBy drops no entry. Results
        // keep the initiator's order.
        val remote = responder.associateBy { key(it) }
        return initiator.mapNotNull { local ->
            remote[key(local)]?.takeIf { it.sha256 == local.sha256 && it.bytes == local.bytes && it.available != local.available }?.let { local to it }
        }
    }

    @Throws(FileNotFoundException::class)
    fun sha(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                // Only a negative count ends the loop. Each block of up to 64 KiB is added to the
                // digest.
                if (read < 0) break
                md.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, so the result has 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
