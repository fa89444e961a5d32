package com.evrario.pitchplay.data.sync

import com.evrario.pitchplay.data.db.JumpPoint
import com.evrario.pitchplay.data.db.Song
import java.io.File
import java.security.MessageDigest

/**
 * Computes a song fingerprint from local state.
 *
 * @param song       The song.
 * @param tags       Tag names for this song.
 * @param jumpPoints Jump points for this song.
 * @return The computed [SongFingerprint].
 */
fun computeFingerprint(
    song: Song,
    tags: List<String>,
    jumpPoints: List<JumpPoint> = emptyList(),
): SongFingerprint {
    // Sorting makes the tag hash independent of stored order, so the same tag set hashes equally
    // on both devices.
    val sortedTags = tags.sorted()
    return SongFingerprint(
        songId = song.id,
        metaHash = md5(song.title + "|" + (song.artist ?: "")),
        pitchHash = md5("${song.pitchSemitones}|${song.speedPercent}"),
        lyricsHash = md5(song.lyrics ?: ""),
        tagsHash = md5(sortedTags.joinToString(",")),
        hasAudioFile = song.audioPath.isNotBlank() &&
            File(song.audioPath).let { it.exists() && it.length() > 0L },
        hasVideoFile = !song.videoPath.isNullOrBlank() &&
            File(song.videoPath).let { it.exists() && it.length() > 0L },
        jumpPointsHash = jumpPointsHash(jumpPoints),
    )
}

/** Compute an MD5 hash representing all jump points for a song. */
fun jumpPointsHash(jumpPoints: List<JumpPoint>): String {
    // Sorting by position, then label, makes the hash order-independent, points sharing a
    // position included.
    val sorted = jumpPoints.sortedWith(compareBy({ it.positionMs }, { it.label }))
    val joined = sorted.joinToString(",") { "${it.positionMs}|${it.label}" }
    return md5(joined)
}

/**
 * Computes a peer song's fingerprint from the metadata in its HELLO, hashing the same strings as
 * [computeFingerprint]; a missing speed counts as 100. File presence comes from the peer's
 * availability maps.
 */
fun MetadataPatchMessage.toFingerprint(hasAudio: Boolean, hasVideo: Boolean): SongFingerprint =
    SongFingerprint(
        songId = songId,
        metaHash = md5(title + "|" + (artist ?: "")),
        pitchHash = md5("$pitchSemitones|${speedPercent ?: 100}"),
        lyricsHash = md5(lyrics ?: ""),
        tagsHash = md5(tagNames.sorted().joinToString(",")),
        hasAudioFile = hasAudio,
        hasVideoFile = hasVideo,
        jumpPointsHash = jumpPointsHash(jumpPoints.map { JumpPoint(songId = songId, positionMs = it.positionMs, label = it.label) }),
    )

/**
 * Build a diff between local and peer fingerprint lists.
 *
 * @param local The local library fingerprints.
 * @param peer The peer library fingerprints.
 * @return A [SyncDiff] describing what needs to be synced.
 */
fun diffFingerprints(local: List<SongFingerprint>, peer: List<SongFingerprint>): SyncDiff {
    val localMap = local.associateBy { it.songId }
    val peerMap = peer.associateBy { it.songId }
    // Every ID present on either side, visited once.
    val allIds = (localMap.keys + peerMap.keys).distinct()

    val localOnly = mutableListOf<SongFingerprint>()
    val peerOnly = mutableListOf<SongFingerprint>()
    val audioGaps = mutableListOf<AudioGap>()
    val metaConflicts = mutableListOf<Pair<SongFingerprint, SongFingerprint>>()
    val identical = mutableListOf<String>()

    for (id in allIds) {
        val l = localMap[id]
        val p = peerMap[id]

        if (l == null && p != null) {
            peerOnly.add(p)
        } else if (l != null && p == null) {
            localOnly.add(l)
        } else if (l != null && p != null) {
            val metaMatch = l.metaHash == p.metaHash
                && l.pitchHash == p.pitchHash
                && l.lyricsHash == p.lyricsHash
                && l.tagsHash == p.tagsHash
                && l.jumpPointsHash == p.jumpPointsHash

            // Audio presence never breaks a metadata match: with equal hashes, audio on both or
            // neither side counts as identical, and audio on one side only becomes a gap.
            if (metaMatch && l.hasAudioFile && p.hasAudioFile) {
                identical.add(id)
            } else if (metaMatch && !l.hasAudioFile && p.hasAudioFile) {
                audioGaps.add(AudioGap(id, AudioGapSide.LOCAL_MISSING))
            } else if (metaMatch && l.hasAudioFile && !p.hasAudioFile) {
                audioGaps.add(AudioGap(id, AudioGapSide.PEER_MISSING))
            } else if (metaMatch) {
                identical.add(id)
            } else {
                // Any hash difference is a conflict whatever the audio state; video presence never
                // affects the diff.
                metaConflicts.add(l to p)
            }
        }
    }

    return SyncDiff(localOnly, peerOnly, audioGaps, metaConflicts, identical)
}

/** MD5 hex digest. */
fun md5(input: String): String {
    val digest = MessageDigest.getInstance("MD5")
    // Kotlin encodes as UTF-8; "%02x" pads each byte to two digits, so the result is always 32 hex
    // characters.
    return digest.digest(input.toByteArray())
        .joinToString("") { "%02x".format(it) }
}

/** SHA-256 hex digest of a file. */
fun sha256File(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // Reads in 64 KiB chunks so large media files are never loaded into memory whole.
    file.inputStream().buffered(64 * 1024).use { stream ->
        val buffer = ByteArray(64 * 1024)
        var bytesRead: Int
        while (stream.read(buffer).also { bytesRead = it } != -1) {
            // Only the first bytesRead bytes are valid; the final read usually fills part of the
            // buffer.
            digest.update(buffer, 0, bytesRead)
        }
    }
    // 32 digest bytes give 64 hex characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
}
