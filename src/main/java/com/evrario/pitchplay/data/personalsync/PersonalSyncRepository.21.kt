package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject

class PersonalSyncRepository {
    enum class ReviewMode { MINE, THEIRS, MERGE }

    enum class BackgroundResult { SUCCESS, RETRY, STOPPED }

    companion object {
        private fun JsonElement?.stringOrNull(): String? = this?.takeUnless { it.isJsonNull }?.asString

        fun reviewFields(
            base: JsonObject?,
            local: JsonObject?,
            remote: JsonObject?,
            labels: Map<String, String> = emptyMap()
        ): List<ReviewField> {
            // "Absent" means the key is missing, while "None" means it holds JSON null. An object
            // with sha256 is shown as size and hash prefix, e.g. "2048 bytes · version " plus the
            // first 8 hash characters.
            fun JsonElement?.shown(): String = when {
                this == null -> "Absent"
                isJsonNull -> "None"
                isJsonPrimitive -> asString
                isJsonObject && asJsonObject.has("sha256") ->
                    "${asJsonObject.get("bytes").asLong} bytes · version ${asJsonObject.get("sha256").asString.take(8)}"
                else -> toString()
            }
            // These keys and the "marker/<id>" and "marker/<id>/<field>" keys below must match
            // what chooseSong parses from mineFields.
            if (local == null || remote == null) {
                val baseState = if (base == null) "Absent" else "Present"
                val localState = if (local == null) "Removed locally" else "Keep this song"
                val remoteState = if (remote == null) "Removed on server" else "Keep server song"
                return listOf(
                    ReviewField(
                        "existence",
                        "Song",
                        baseState,
                        localState,
                        remoteState
                    )
                )
            }
            val fields = mutableListOf<ReviewField>()
            (PersonalSyncMerge.scalarFields + setOf("tagIds")).forEach { key ->
                if (local.get(key) == remote.get(key)) return@forEach
                val label = when (key) {
                    "lyrics" -> "Lyrics"
                    "tagIds" -> "Tags"
                    "audio" -> "Audio file"
                    "video" -> "Video file"
                    "pitchSemitones" -> "Pitch (semitones)"
                    "metronomeBpm" -> "Metronome tempo"
                    "speedPercent" -> "Speed (%)"
                    else -> key
                }
                val baseValue = if (key == "tagIds") {
                    // Tag ids are shown by label, and an id with no label shows as "Tag". A
                    // missing array shows as an empty string.
                    base?.getAsJsonArray(key)?.joinToString { labels[it.asString] ?: "Tag" }.orEmpty()
                } else {
                    base?.get(key).shown()
                }
                val localValue = if (key == "tagIds") {
                    local.getAsJsonArray(key)?.joinToString { labels[it.asString] ?: "Tag" }.orEmpty()
                } else {
                    local.get(key).shown()
                }
                val remoteValue = if (key == "tagIds") {
                    remote.getAsJsonArray(key)?.joinToString { labels[it.asString] ?: "Tag" }.orEmpty()
                } else {
                    remote.get(key).shown()
                }
                fields.add(
                    ReviewField(
                        key,
                        label,
                        baseValue,
                        localValue,
                        remoteValue
                    )
                )
            }
            val localMarkers = local.getAsJsonObject("markers") ?: JsonObject()
            val remoteMarkers = remote.getAsJsonObject("markers") ?: JsonObject()
            (localMarkers.keySet() + remoteMarkers.keySet()).forEach { id ->
                if (localMarkers.get(id) == remoteMarkers.get(id)) return@forEach
                // A marker on both sides is compared only by positionMs and label. Differences in
                // other properties produce no row.
                if (localMarkers.has(id) && remoteMarkers.has(id)) {
                    listOf("positionMs", "label").forEach { key ->
                        if (localMarkers.getAsJsonObject(id).get(key) == remoteMarkers.getAsJsonObject(id).get(key)) {
                            return@forEach
                        }
                        fields.add(
                            ReviewField(
                                "marker/$id/$key",
                                "Jump point ${id.take(8)} · ${if (key == "label") "label" else "position (ms)"}",
                                base?.getAsJsonObject("markers")?.getAsJsonObject(id)?.get(key).shown(),
                                localMarkers.getAsJsonObject(id).get(key).shown(),
                                remoteMarkers.getAsJsonObject(id).get(key).shown()
                            )
                        )
                    }
                } else {
                    // Shows position in seconds, e.g. 90500 ms with label "Chorus" becomes "90.5s
                    // · Chorus".
                    fun JsonElement?.shownMarker(): String =
                        this?.asJsonObject?.let { "${it["positionMs"].asLong / 1000.0}s · ${it["label"].asString}" }
                            ?: "Removed"
                    fields.add(
                        ReviewField(
                            "marker/$id",
                            "Jump point ${id.take(8)}",
                            base?.getAsJsonObject("markers")?.get(id).shownMarker(),
                            localMarkers.get(id).shownMarker(),
                            remoteMarkers.get(id).shownMarker()
                        )
                    )
                }
            }
            return fields
        }

        fun chooseSong(
            local: JsonObject?,
            remote: JsonObject?,
            selection: ReviewSelection
        ): JsonObject? {
            // A tombstoned server song counts as removed.
            val liveRemote = remote?.takeUnless { it["tombstone"]?.isJsonNull == false }
            return when (selection.mode) {
                ReviewMode.MINE -> local?.deepCopy()
                ReviewMode.THEIRS -> liveRemote?.deepCopy()
                ReviewMode.MERGE -> when {
                    // If either side is missing, only the "existence" choice matters. Choosing
                    // mine keeps the local song or confirms its removal, so the result may be
                    // null.
                    local == null || liveRemote == null ->
                        if (selection.mineFields.contains("existence")) local?.deepCopy() else liveRemote?.deepCopy()
                    else -> {
                    // Start from a copy of the server song so every field not picked as mine keeps
                    // the server value.
                    val result = liveRemote.deepCopy()
                    (PersonalSyncMerge.scalarFields + setOf("tagIds")).forEach { key ->
                        if (key in selection.mineFields) result.add(key, local[key] ?: JsonNull.INSTANCE)
                    }
                    // Copied so that edits to markers never change the remote object passed in.
                    val remoteMarkers = liveRemote.getAsJsonObject("markers")?.deepCopy() ?: JsonObject()
                    selection.mineFields.filter { it.startsWith("marker/") }.forEach { key ->
                        val parts = key.split('/')
                        val id = parts[1]
                        val localValue = local.getAsJsonObject("markers")?.get(id)
                        // Per-field marker choices apply only when the marker exists on both
                        // sides. Otherwise they are ignored.
                        if (parts.size == 3 && parts[2] in setOf("positionMs", "label")) {
                            if (localValue != null && remoteMarkers.has(id)) {
                                remoteMarkers.getAsJsonObject(id).add(
                                    parts[2],
                                    localValue.asJsonObject[parts[2]].deepCopy()
                                )
                            }
                        } else if (parts.size == 2) {
                            // Choosing mine for a marker the local side lacks deletes it from the
                            // result.
                            if (localValue == null) {
                                remoteMarkers.remove(id)
                            } else {
                                remoteMarkers.add(id, localValue.deepCopy())
                            }
                        }
                    }
                    result.add("markers", remoteMarkers)
                    // Hand-merged lyrics are applied last and override any lyrics choice made
                    // through mineFields.
                    selection.mergedLyrics?.let { result.addProperty("lyrics", it) }
                    result
                }
                }
            }
        }
    }

}
