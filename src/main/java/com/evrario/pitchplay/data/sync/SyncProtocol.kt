/*
 * Converts sync messages to and from JSON through one shared Gson instance. Writing hands the
 * message object to Gson as it is. Reading takes two passes: it first parses the text as a generic
 * JSON object only to read its "type" string, then parses the same text again into the concrete
 * message class that the type selects. Bad JSON, a missing type, an unknown type or a failed field
 * mapping all give null instead of an exception, so callers must treat null as an unreadable
 * message.
 */
package com.evrario.pitchplay.data.sync

import com.google.gson.Gson
import com.google.gson.JsonParser

/** Gson instance for protocol serialisation. */
private val gson = Gson()

// ── Serialisation ─────────────────────────────────────────────────────────────────

/** Serialise a sync message to JSON. */
fun SyncMessage.toJson(): String = gson.toJson(this)

/**
 * Parse a JSON string into a sync message by checking the "type" field.
 *
 * @return The typed [SyncMessage], or `null` if parsing fails or the type is unknown.
 */
fun String.toSyncMessage(): SyncMessage? {
    // Text that is not a JSON object, such as an array or plain text, makes asJsonObject throw,
    // and the input is then rejected as null.
    val obj = try {
        JsonParser.parseString(this).asJsonObject
    } catch (e: Exception) {
        return null
    }
    // Without a "type" field the message cannot be routed to a class, so it is dropped as null.
    val type = obj.get("type")?.asString ?: return null
    return try {
        // "ack" is built directly without reading the text again, and any other unlisted type
        // falls through to null.
        when (type) {
            "metadata_patch" -> gson.fromJson(this, MetadataPatchMessage::class.java)
            "hello" -> gson.fromJson(this, HelloMessage::class.java)
            "plan" -> gson.fromJson(this, PlanMessage::class.java)
            "request_metadata" -> gson.fromJson(this, RequestMetadataMessage::class.java)
            "request_audio" -> gson.fromJson(this, RequestAudioMessage::class.java)
            "audio_start" -> gson.fromJson(this, AudioStartMessage::class.java)
            "audio_chunk" -> gson.fromJson(this, AudioChunkMessage::class.java)
            "audio_end" -> gson.fromJson(this, AudioEndMessage::class.java)
            "request_video" -> gson.fromJson(this, RequestVideoMessage::class.java)
            "video_start" -> gson.fromJson(this, VideoStartMessage::class.java)
            "video_chunk" -> gson.fromJson(this, VideoChunkMessage::class.java)
            "video_end" -> gson.fromJson(this, VideoEndMessage::class.java)
            "skip_audio" -> gson.fromJson(this, SkipAudioMessage::class.java)
            "skip_video" -> gson.fromJson(this, SkipVideoMessage::class.java)
            "ack" -> AckMessage()
            "done" -> gson.fromJson(this, DoneMessage::class.java)
            "error" -> gson.fromJson(this, ErrorMessage::class.java)
            "apk_start" -> gson.fromJson(this, ApkStartMessage::class.java)
            "apk_chunk" -> gson.fromJson(this, ApkChunkMessage::class.java)
            "apk_end" -> gson.fromJson(this, ApkEndMessage::class.java)
            "version_mismatch" -> gson.fromJson(this, VersionMismatchMessage::class.java)
            "apk_part_start" -> gson.fromJson(this, ApkPartStartMessage::class.java)
            "apk_part_end" -> gson.fromJson(this, ApkPartEndMessage::class.java)
            "cancel" -> gson.fromJson(this, CancelMessage::class.java)
            "linked_media_offer" -> gson.fromJson(this, LinkedMediaOfferMessage::class.java)
            "linked_media_chunk" -> gson.fromJson(this, LinkedMediaChunkMessage::class.java)
            "linked_media_end" -> gson.fromJson(this, LinkedMediaEndMessage::class.java)
            else -> null
        }
    } catch (e: Exception) {
        // Gson mapping failures, such as a field with the wrong JSON kind, are reported as null,
        // just like an unknown type.
        null
    }
}
