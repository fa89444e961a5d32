/*
 * Checks the pure rules under a sync session. Every protocol message must serialise to one JSON
 * line and parse back to an equal value. Fingerprints built from a local Song, its tags and jump
 * points are compared with fingerprints built from a peer's MetadataPatchMessage. Matching
 * metadata must produce only a media gap, while any differing field must produce a conflict.
 */
package com.evrario.pitchplay.data.sync

import com.evrario.pitchplay.data.db.JumpPoint
import com.evrario.pitchplay.data.db.Song
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** The rules the sessions rest on: the JSON line protocol and the comparison of the two libraries. */
class SyncRulesTest {
    /**
     * One patch serves as a message of its own, nested inside HelloMessage, and as the peer side
     * of the comparison; copy() changes only the named fields.
     */
    private val patch = MetadataPatchMessage("s", "Title", null, -2, "la", "manual", listOf("rock"), 1L, 180,
        "https://example.org/s", 3, 9L, 4L, listOf(JumpPointData(500L, "Intro")), 90)

    @Test
    fun everyMessageTravelsAsOneJsonLineAndComesBackAsItself() {
        // One instance of every message type except AckMessage, including nested payloads such as
        // patches, plans and linked-media descriptors.
        val messages = listOf(
            HelloMessage(41, "1.41", "Phone A", "id-a", listOf(patch), mapOf("s" to true), mapOf("s" to false), 1, true),
            PlanMessage(2, listOf("s")), RequestMetadataMessage("s"), RequestAudioMessage("s"), RequestVideoMessage("s"),
            patch, AudioStartMessage("s", 10), AudioChunkMessage("s", 0, "AAEC"), AudioEndMessage("s", "ab"),
            VideoStartMessage("s", 10, "mp4"), VideoChunkMessage("s", 0, "AAEC"), VideoEndMessage("s", "ab"),
            SkipAudioMessage("s"), SkipVideoMessage("s"), DoneMessage("ok"), ErrorMessage("bad"), CancelMessage("declined"),
            VersionMismatchMessage(VersionMismatchMessage.ACTION_RESPONDER_SENDS), ApkStartMessage(41, "1.41", 10, 2),
            ApkPartStartMessage("0-base.apk", 10), ApkChunkMessage(0, "AAEC"), ApkPartEndMessage("ab"), ApkEndMessage(),
            LinkedMediaOfferMessage(listOf(LinkedMediaDescriptor("s", "audio", "ab", 10, true))),
            LinkedMediaChunkMessage("s/audio", 0, "AAEC"), LinkedMediaEndMessage("s/audio", "ab"),
        )
        for (message in messages) {
            val line = message.toJson()
            // Messages travel one per line, so a serialised message must contain no newline.
            assertFalse(line.contains('\n'))
            assertEquals(message, line.toSyncMessage())
        }
        // AckMessage is checked by its class after a round trip, not by equality.
        assertEquals(AckMessage::class, AckMessage().toJson().toSyncMessage()!!::class)
    }

    @Test
    fun aPeersCopyOfTheSameSongIsNoConflict() {
        // This song matches the patch's id, url, title, pitch and lyrics, and has no audio path.
        val song = Song(id = "s", url = patch.url, title = "Title", artist = null, durationSec = 180, pitchSemitones = -2,
            speedPercent = 100, audioPath = "", lyrics = "la", addedAt = 1L)
        val local = computeFingerprint(song, listOf("rock"), listOf(JumpPoint(songId = "s", positionMs = 500L, label = "Intro")))
        // A patch with no speed (an older peer's) counts as normal speed.
        val peer = patch.copy(speedPercent = null, tagNames = listOf("rock")).toFingerprint(hasAudio = true, hasVideo = false)
        val diff = diffFingerprints(listOf(local), listOf(peer))
        assertEquals(listOf(AudioGap("s", AudioGapSide.LOCAL_MISSING)), diff.audioGaps)
        assertEquals(emptyList<Any>(), diff.conflicts)
        // Any field that differs makes it one.
        assertEquals(1, diffFingerprints(listOf(local), listOf(patch.copy(jumpPoints = emptyList(), speedPercent = null)
            .toFingerprint(true, false))).conflicts.size)
    }
}
