package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject

class PersonalSyncRepository {
    enum class ReviewMode { MINE, THEIRS, MERGE }

    companion object {
        fun normalize(wire: JsonObject): JsonObject {
            val songs = JsonObject()
            val tags = JsonObject()
            // Tags must be built before songs, because each song's tagIds are filtered against
            // this map; a song's link to a deleted tag is dropped.
            wire.getAsJsonObject("tags").entrySet().forEach { (id, element) ->
                if (element.asJsonObject.get("deleted")?.asBoolean == true) return@forEach
                tags.add(id, JsonObject().apply { add("label", element.asJsonObject.get("label")) })
            }
            wire.getAsJsonObject("songs").entrySet().forEach { (id, element) ->
                val song = element.asJsonObject
                songs.add(id, JsonObject().apply {
                    // A missing title falls back to the song id.
                    addProperty("title", song.get("title")?.asString ?: id)
                    addProperty("artist", song.get("artist").stringOrNull())
                    addProperty("url", song.get("url")?.asString ?: "")
                    addProperty("durationSec", song.get("durationSec")?.asInt ?: 0)
                    addProperty("lyrics", song.get("lyrics").stringOrNull())
                    addProperty("lyricsSource", song.get("lyricsSource")?.asString ?: "none")
                    addProperty("pitchSemitones", song.get("pitchSemitones")?.asInt ?: 0)
                    addProperty("speedPercent", song.get("speedPercent")?.asInt ?: 100)
                    addProperty("metronomeBpm", song.get("metronomeBpm")?.asInt ?: 120)
                    addProperty("metronomeTimeSig", song.get("metronomeTimeSig")?.asString ?: "4/4")
                    // A missing audio or video field is written as explicit JSON null, so the key
                    // is always present.
                    listOf("audio", "video").forEach { add(it, song.get(it) ?: JsonNull.INSTANCE) }
                    addProperty("addedAt", song.get("addedAt")?.asLong ?: 0L)
                    add("lastPlayedAt", song.get("lastPlayedAt") ?: JsonNull.INSTANCE)
                    add("ancestry", song.getAsJsonObject("ancestry")?.deepCopy() ?: JsonObject())
                    add("playEvents", song.getAsJsonObject("playEvents")?.deepCopy() ?: JsonObject())
                    val baseline = song.getAsJsonObject("playBaseline")?.get("count")?.asLong ?: 0L
                    // Play count is the baseline count plus one per playEvents entry, e.g.
                    // baseline 40 with 3 events gives 43.
                    val count = baseline + (song.getAsJsonObject("playEvents")?.size() ?: 0)
                    // The play count has to fit in an Int for the current schema.
                    require(count in 0..Int.MAX_VALUE.toLong()) {
                        "This library's playback count requires a newer app schema"
                    }
                    addProperty("playCount", count)
                    val markers = JsonObject()
                    (song.getAsJsonObject("markers") ?: JsonObject()).entrySet().forEach { (markerId, marker) ->
                        if (marker.asJsonObject.get("deleted")?.asBoolean != true) {
                            markers.add(
                                markerId,
                                JsonObject().apply {
                                    add("positionMs", marker.asJsonObject.get("positionMs"))
                                    add("label", marker.asJsonObject.get("label"))
                                }
                            )
                        }
                    }
                    add("markers", markers)
                    // Ids of unknown or deleted tags are dropped, and the rest are ordered by tag
                    // label; a missing label sorts first, and equal labels keep their wire order.
                    val tagIds = JsonArray()
                    (song.getAsJsonArray("tagIds") ?: JsonArray())
                        .filter { tags.has(it.asString) }
                        .sortedBy { tags.getAsJsonObject(it.asString).get("label")?.asString }
                        .forEach(tagIds::add)
                    add("tagIds", tagIds)
                    // The tombstone key appears only when the wire value is present and not JSON
                    // null.
                    song.get("tombstone")?.takeUnless { it.isJsonNull }?.let { add("tombstone", it.deepCopy()) }
                })
            }
            return JsonObject().apply {
                add("songs", songs)
                add("tags", tags)
                add("order", wire.get("order") ?: JsonArray())
            }
        }
    }
    data class IdentityReview(
        val id: String,
        val title: String,
        val fields: List<ReviewField>,
        val pairedMarkers: Int,
        val localOnlyMarkers: Int,
        val serverOnlyMarkers: Int,
        val historicalCount: Long,
        val eventCount: Int
    )

    data class IdentityChoice(
        val mode: ReviewMode,
        val historicalCount: Long
    )
    data class HistoryEntry(val revision: String, val committedAt: String, val reviewable: Boolean)
    data class History(
        val songId: String,
        val entries: List<HistoryEntry>,
        val next: String?,
        val detail: JsonObject? = null,
        val preview: JsonObject? = null
    )

}
