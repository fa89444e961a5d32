/*
 * Parses backup JSON with a strict recursive reader, then checks the backup's shape field by
 * field. The reader keeps numbers as BigDecimal and rejects duplicate keys, trailing content and
 * nesting 64 containers deep. parse builds the tree through read, then checks the root and each
 * song entry for the expected string and integer fields. For format 2 it hands the cloud_sync
 * object and the songs array to CloudSyncBackup. The string and integer helpers share one rule: a
 * missing or JSON-null field passes unless it is required.
 */
package com.evrario.pitchplay.data.backup

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.StringReader
import java.math.BigDecimal

internal object BackupJson {
    /** Strictly parses a backup document and validates its structure; throws on any violation. */
    fun parse(content: String): JsonObject {
        // Strict mode rejects comments, unquoted names, single quotes and other lenient syntax.
        val root = JsonReader(StringReader(content)).use { reader ->
            reader.isLenient = false
            read(reader, 0).asJsonObject.also {
                // After the root value, anything but the end of the document, such as a second
                // appended object, is an error.
                if (reader.peek() != JsonToken.END_DOCUMENT) {
                    throw IllegalArgumentException("Unexpected content after backup")
                }
            }
        }
        // format_version must exist, be a whole number and fit in an Int before asInt reads it;
        // only 1 and 2 pass.
        integer(root, "format_version", required = true, intRange = true)
        val version = root["format_version"].asInt
        require(version in 1..2) { "Unsupported backup format" }
        val entries = root["songs"] as? JsonArray
            ?: throw IllegalStateException("Missing songs array")
        // song_count may be left out, but if the key is present it must be non-null and equal the
        // songs array length, e.g. 3 for three entries.
        integer(root, "song_count", intRange = true)
        root["song_count"]?.let {
            require(!it.isJsonNull && it.asInt == entries.size()) { "Backup song count does not match its contents" }
        }
        entries.forEach { element ->
            val entry = element.asJsonObject
            integer(entry, "format_version", required = true, intRange = true)
            val song = entry["song"].asJsonObject
            listOf("id", "title").forEach { string(song, it, required = true) }
            listOf("artist", "added_at", "metronome_time_sig").forEach { string(song, it) }
            listOf("duration_sec", "pitch_semitones").forEach {
                integer(song, it, required = true, intRange = true)
            }
            listOf("speed_percent", "metronome_bpm", "play_count").forEach {
                integer(song, it, intRange = true)
            }
            listOf("sort_order", "last_played_at", "last_modified_at").forEach { integer(song, it) }
            // tags and jump_points may be absent or null. When present, each tag must be a JSON
            // string and each jump point an object with an integer position_ms and a string label.
            song["tags"]?.takeIf { !it.isJsonNull }?.asJsonArray?.forEach { tag ->
                require(tag.isJsonPrimitive && tag.asJsonPrimitive.isString) { "Invalid tag" }
            }
            song["jump_points"]?.takeIf { !it.isJsonNull }?.asJsonArray?.forEach { point ->
                val jump = point.asJsonObject
                integer(jump, "position_ms", required = true)
                string(jump, "label", required = true)
            }
            val sources = entry["sources"].asJsonObject
            string(sources, "youtube_url", required = true)
            listOf("source_type", "lyrics_url", "lyrics_source").forEach { string(sources, it) }
            entry["lyrics"]?.takeIf { !it.isJsonNull }?.let { string(it.asJsonObject, "text", required = true) }
        }
        // Format 2 needs a cloud_sync object, which is checked on its own and then against the
        // songs array. Format 1 must not carry the key at all, not even as null, because has()
        // counts a null member.
        if (root["format_version"].asInt == 2) {
            val cloud = root["cloud_sync"]?.takeIf { it.isJsonObject }?.asJsonObject
                ?: throw IllegalStateException("Missing cloud backup extension")
            CloudSyncBackup.validate(cloud)
            CloudSyncBackup.validateReferences(cloud, entries)
        } else if (root.has("cloud_sync")) {
            throw IllegalArgumentException("Cloud history requires backup format 2")
        }
        return root
    }

    private fun string(obj: JsonObject, name: String, required: Boolean = false) {
        val value = obj[name]
        if (value == null || value.isJsonNull) {
            if (required) throw IllegalArgumentException("Missing $name")
            return
        }
        require(value.isJsonPrimitive && value.asJsonPrimitive.isString) { "Invalid $name" }
    }

    private fun integer(obj: JsonObject, name: String, required: Boolean = false, intRange: Boolean = false) {
        val value = obj[name]
        if (value == null || value.isJsonNull) {
            if (required) throw IllegalArgumentException("Missing $name")
            return
        }
        require(value.isJsonPrimitive && value.asJsonPrimitive.isNumber) { "Invalid $name" }
        // longValueExact throws ArithmeticException for a fraction like 1.5 or a value beyond
        // Long; 1.0 passes because its fraction is zero. intRange then narrows to Int, so
        // 3000000000 fails.
        val number = BigDecimal(value.asString).longValueExact()
        if (intRange) require(number in Int.MIN_VALUE..Int.MAX_VALUE) { "$name is out of range" }
    }

    /**
     * Same strict reading as parse, without the backup structure checks; finishRestore uses it to
     * reparse stored cloud_sync text.
     */
    internal fun parseValue(content: String): JsonElement = JsonReader(StringReader(content)).use {
        it.isLenient = false
        read(it, 0).also { _ ->
            if (it.peek() != JsonToken.END_DOCUMENT) throw IllegalArgumentException("Unexpected content after JSON")
        }
    }

    private fun read(reader: JsonReader, depth: Int): JsonElement {
        // depth counts enclosing containers: the root is read at 0, so any value inside 64 nested
        // containers throws.
        if (depth >= 64) throw IllegalArgumentException("Backup JSON is nested too deeply")
        return when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> JsonObject().also { result ->
                reader.beginObject()
                while (reader.hasNext()) {
                    val name = reader.nextName()
                    // A repeated key is rejected instead of letting the later value overwrite the
                    // earlier one.
                    require(!result.has(name)) { "Duplicate JSON field: $name" }
                    result.add(name, read(reader, depth + 1))
                }
                reader.endObject()
            }
            JsonToken.BEGIN_ARRAY -> JsonArray().also { result ->
                reader.beginArray()
                while (reader.hasNext()) result.add(read(reader, depth + 1))
                reader.endArray()
            }
            JsonToken.STRING -> JsonPrimitive(reader.nextString())
            // Numbers go from their text straight into BigDecimal, so large values are not rounded
            // through double before the integer checks.
            JsonToken.NUMBER -> JsonPrimitive(BigDecimal(reader.nextString()))
            JsonToken.BOOLEAN -> JsonPrimitive(reader.nextBoolean())
            JsonToken.NULL -> reader.nextNull().let { JsonNull.INSTANCE }
            else -> throw IllegalStateException("Invalid backup JSON")
        }
    }
}
