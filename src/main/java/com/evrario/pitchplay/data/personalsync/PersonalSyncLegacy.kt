/*
 * Turns a legacy song-library JSON export into a migration proposal, summarizes that proposal per
 * song for review, and lets reviewed historical play counts replace the proposed baselines.
 * propose builds the operation from the source. review and withBaselines take that operation
 * together with the same source and look up each source song id inside it, so they expect an
 * operation built by propose from that source.
 */
package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.text.Normalizer
import java.util.Locale
import java.util.UUID

object PersonalSyncLegacy {
    data class SongReview(
        val id: String,
        val title: String,
        val markers: Int,
        val historicalCount: Long,
        val events: Int,
        val tagMappings: List<String>,
    )

    data class Review(val songs: List<SongReview>, val submitted: Boolean = false)

    fun propose(source: JsonObject, importId: String): JsonObject {
        /**
         * Only checks that importId parses as a UUID and throws otherwise; the parsed value is
         * discarded.
         */
        UUID.fromString(importId)
        val conflicts = source.getAsJsonObject("conflicts")
        /**
         * Every conflict entry must be an object whose status is "resolved" before any song is
         * read.
         */
        require(conflicts.entrySet().all { it.value.asJsonObject["status"]?.asString == "resolved" }) {
            "Resolve legacy server conflicts before migration"
        }
        val songs = source.getAsJsonObject("songs")
        val migrationSongs = JsonObject()
        /**
         * Shared across all songs, so one canonical label gets the same generated id in every
         * song.
         */
        val tagIds = mutableMapOf<String, String>()
        /**
         * Collects marker ids across all songs, so a marker id repeated in two songs is rejected.
         */
        val markerIds = mutableSetOf<String>()
        songs.entrySet().forEach { (id, value) ->
            val song = value.asJsonObject
            val markers = song.getAsJsonArray("jumpPoints")?.map { marker ->
                val markerId = marker.asJsonObject["id"]?.takeUnless { it.isJsonNull }?.asString
                    ?: UUID.randomUUID().toString()
                // The id must equal its own canonical UUID form, so an upper-case UUID parses but
                // still fails this check; generated ids always pass.
                require(UUID.fromString(markerId).toString() == markerId && markerIds.add(markerId)) {
                    "Legacy marker identities need review"
                }
                markerId
            } ?: emptyList()
            val tags = song.getAsJsonArray("tags")?.map { rawTag ->
                // Canonical label: trimmed, NFC-normalized, lower-cased
                val label = Normalizer.normalize(rawTag.asString.trim(), Normalizer.Form.NFC).lowercase(Locale.ROOT)
                // A tag of only spaces trims to an empty label and is rejected.
                require(label.length in 1..100) { "A legacy tag needs a valid label before migration" }
                // For example "Rock " and "rock" both become "rock" and share one id, while
                // sourceLabel keeps each raw form.
                tagIds.getOrPut(label) { UUID.randomUUID().toString() }
                JsonObject().apply {
                    addProperty("sourceLabel", rawTag.asString)
                    addProperty("id", tagIds[label])
                    addProperty("label", label)
                }
            } ?: emptyList()
            val historicalCount = song["playCount"]?.asLong ?: 0L
            val events = song.getAsJsonObject("playEvents")?.size() ?: 0
            // The baseline plus existing events must fit an Int. For example, a count of
            // 2,147,483,000 with 700 events exceeds 2,147,483,647 and is rejected.
            require(historicalCount >= 0L && events + historicalCount <= Int.MAX_VALUE.toLong()) {
                "Legacy playback count requires a newer app schema"
            }
            val baseline = JsonObject().apply {
                addProperty("baselineId", UUID.randomUUID().toString())
                addProperty("count", historicalCount)
                add("sourceImportIds", JsonArray().apply { add(importId) })
            }
            migrationSongs.add(id, JsonObject().apply {
                add("markerIds", JsonArray().apply { markers.forEach(::add) })
                add("tags", JsonArray().apply { tags.forEach(::add) })
                add("playBaseline", baseline)
            })
        }
        /**
         * Deleted songs are left out of order but still get an entry in migrationSongs. Sorting
         * uses sortOrder, where a missing value counts as 0, with ties broken by key: a(0), b(2)
         * and c(missing) give a, c, b.
         */
        val order = JsonArray().apply {
            songs.entrySet()
                .filterNot { it.value.asJsonObject["deleted"]?.asBoolean == true }
                .sortedWith(compareBy<Map.Entry<String, JsonElement>> { it.value.asJsonObject["sortOrder"]?.asLong ?: 0L }
                    .thenBy { it.key })
                .forEach { add(it.key) }
        }
        val proposal = JsonObject().apply {
            addProperty("id", UUID.randomUUID().toString())
            // Copies sourceRevision and sourceDigest as they appear in the source, without
            // checking them.
            add("expectedRevision", source["sourceRevision"])
            add("migration", JsonObject().apply {
                add("sourceDigest", source["sourceDigest"])
                add("order", order)
                add("songs", migrationSongs)
            })
        }
        return proposal
    }

    /**
     * Builds one entry per source song, deleted ones included, and the title falls back to the
     * song id.
     */
    fun review(source: JsonObject, operation: JsonObject, submitted: Boolean): Review = Review(
        source.getAsJsonObject("songs").entrySet().map { (id, value) ->
            val proposed = operation.getAsJsonObject("migration").getAsJsonObject("songs").getAsJsonObject(id)
            // Marker count and baseline come from the proposal, while events are counted from the
            // source.
            SongReview(
                id = id,
                title = value.asJsonObject["title"]?.asString ?: id,
                markers = proposed.getAsJsonArray("markerIds").size(),
                historicalCount = proposed.getAsJsonObject("playBaseline")["count"].asLong,
                events = value.asJsonObject.getAsJsonObject("playEvents")?.size() ?: 0,
                tagMappings = proposed.getAsJsonArray("tags").map {
                    "${it.asJsonObject["sourceLabel"].asString} → ${it.asJsonObject["label"].asString}"
                },
            )
        },
        submitted,
    )

    fun withBaselines(operation: JsonObject, source: JsonObject, counts: Map<String, Long>): JsonObject {
        // The counts must name exactly the source song ids, with none missing and none extra.
        require(counts.keys == source.getAsJsonObject("songs").keySet())
        // Edits a deep copy, so the caller's operation is left unchanged.
        val next = operation.deepCopy()
        counts.forEach { (id, count) ->
            val events = source.getAsJsonObject("songs").getAsJsonObject(id).getAsJsonObject("playEvents")?.size() ?: 0
            // Applies the same Int bound that propose enforces.
            require(count >= 0 && events + count <= Int.MAX_VALUE.toLong()) {
                "Historical count must fit this app's playback counter"
            }
            next.getAsJsonObject("migration").getAsJsonObject("songs").getAsJsonObject(id)
                .getAsJsonObject("playBaseline").addProperty("count", count)
        }
        return next
    }
}
