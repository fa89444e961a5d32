/*
 * Merges song JSON objects three ways, detects conflicting edits, and turns a before/after pair of
 * songs into operation objects. concurrentConflict and mergeSong both compare a flight base
 * against current and incoming versions. They check scalar fields first, then each marker under
 * "markers" by id. mergeSong starts from a copy of current and takes an incoming value only where
 * current still equals flight. operations diffs two snapshots into song, marker and play
 * operations, each built by op.
 */
package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.util.UUID

/**
 * Per-field three-way merge of song aggregates, concurrent conflict
 * classification, and decomposition of song changes into sync operations.
 */
object PersonalSyncMerge {
    /**
     * Each of these is compared as one whole JSON value; markers, playCount and tagIds get
     * separate handling.
     */
    val scalarFields = setOf(
        "title", "artist", "url", "durationSec", "lyrics", "lyricsSource",
        "pitchSemitones", "speedPercent", "metronomeBpm", "metronomeTimeSig",
        "addedAt", "lastPlayedAt", "audio", "video",
    )

    /** True when current and incoming both diverge from flight and disagree with each other. */
    fun concurrentConflict(
        flight: JsonObject?,
        current: JsonObject?,
        incoming: JsonObject?,
    ): Boolean {
        // Gson compares elements structurally. If either side still matches flight, or both agree,
        // then at most one distinct change exists and there is no conflict. For example, flight
        // title "A" with current and incoming both "B" returns false.
        if (current == flight || incoming == flight || current == incoming) return false
        // Past the first check, a null here means one side deleted or created the song while the
        // other made a different change.
        if (flight == null || current == null || incoming == null) return true
        // lastPlayedAt is left out, so differing play timestamps never count as a conflict.
        val scalars = (scalarFields - "lastPlayedAt") + "tagIds"
        for (field in scalars) {
            if (
                current.get(field) != flight.get(field) &&
                incoming.get(field) != flight.get(field) &&
                current.get(field) != incoming.get(field)
            ) return true
        }
        // A missing markers object is treated as empty, so a marker present on only one side is
        // still compared.
        val fm = flight.getAsJsonObject("markers") ?: JsonObject()
        val cm = current.getAsJsonObject("markers") ?: JsonObject()
        val im = incoming.getAsJsonObject("markers") ?: JsonObject()
        val keys = fm.keySet() + cm.keySet() + im.keySet()
        for (id in keys) {
            val f = fm.get(id); val c = cm.get(id); val i = im.get(id)
            if (f == c || f == i || c == i) continue
            if (f == null || c == null || i == null) return true
            // Only these two keys can raise a marker conflict. A change to any other key, such as
            // deleted, does not.
            for (k in listOf("positionMs", "label")) {
                if (
                    c.asJsonObject.get(k) != f.asJsonObject.get(k) &&
                    i.asJsonObject.get(k) != f.asJsonObject.get(k) &&
                    c.asJsonObject.get(k) != i.asJsonObject.get(k)
                ) return true
            }
        }
        return false
    }

    /** Field-wise three-way merge of the song aggregate. */
    fun mergeSong(flight: JsonObject?, current: JsonObject?, incoming: JsonObject?): JsonObject? {
        // If current is untouched since flight, incoming wins outright, and a null incoming yields
        // null.
        if (current == flight) return incoming?.deepCopy()
        if (current == null) return null
        if (flight == null) return current.deepCopy()
        // A missing incoming, or one whose tombstone is present and not JSON null, leaves current
        // as it is.
        if (incoming == null || incoming.get("tombstone")?.isJsonNull == false) return current.deepCopy()
        val out = current.deepCopy()
        // playCount is replaced, not summed. With flight 3 and current 3, an incoming 5 gives 5.
        // If current is 4, the result stays 4.
        for (field in scalarFields + setOf("playCount", "tagIds")) {
            if (current.get(field) == flight.get(field) && incoming.has(field)) {
                out.add(field, incoming.get(field).deepCopy())
            }
        }
        val fm = flight.getAsJsonObject("markers") ?: JsonObject()
        val cm = current.getAsJsonObject("markers") ?: JsonObject()
        val im = incoming.getAsJsonObject("markers") ?: JsonObject()
        val marks = JsonObject()
        for (id in fm.keySet() + cm.keySet() + im.keySet()) {
            val f = fm.get(id); val c0 = cm.get(id); val i = im.get(id)
            var c: JsonElement? = c0
            // A marker unchanged locally takes the incoming version, and an incoming absence turns
            // c null, dropping the marker.
            if (c == f) {
                c = i
            } else if (c != null && f != null && i != null) {
                val merged = c.asJsonObject.deepCopy()
                for (k in listOf("positionMs", "label")) {
                    if (c.asJsonObject.get(k) == f.asJsonObject.get(k)) {
                        val ik = i.asJsonObject.get(k)
                        if (ik != null) merged.add(k, ik.deepCopy())
                    }
                }
                c = merged
            }
            // Markers flagged as deleted are dropped from the merged result.
            if (c == null || c.asJsonObject.get("deleted")?.asBoolean == true) continue
            marks.add(id, c.deepCopy())
        }
        // The merged markers always replace current's, so the result always carries a markers
        // object.
        out.add("markers", marks)
        return out
    }

    /** Decomposes the change from before to after into operations for one song. */
    fun operations(
        before: JsonObject?,
        after: JsonObject?,
        songId: String,
        base: String?,
        installationId: String,
    ): List<JsonObject> {
        val ops = mutableListOf<JsonObject>()
        // A remove is emitted only if before existed and its tombstone is missing or JSON null.
        if (after == null) {
            if (before != null && before.get("tombstone")?.isJsonNull != false) {
                ops.add(op(base, songId, "song.remove"))
            }
            return ops
        }
        // The restore is added ahead of any patch or marker operation for the same song.
        if (before?.get("tombstone")?.isJsonNull == false) {
            ops.add(op(base, songId, "song.restore"))
        }
        val changes = JsonObject()
        // A field absent from after yields no change. With a null before, every field present in
        // after is included.
        for (f in scalarFields) {
            if (after.has(f) && before?.get(f) != after.get(f)) changes.add(f, after.get(f).deepCopy())
        }
        if (changes.size() > 0) ops.add(op(base, songId, "song.patch").apply { add("changes", changes) })
        val bm = before?.getAsJsonObject("markers") ?: JsonObject()
        val am = after.getAsJsonObject("markers") ?: JsonObject()
        for (id in bm.keySet() + am.keySet()) {
            val prev = bm.get(id); val next = am.get(id)
            if (next == prev) continue
            // A marker flagged deleted is removed, as one that disappears is.
            if (next == null || next.asJsonObject.get("deleted")?.asBoolean == true) {
                // A marker that was already flagged deleted before needs no separate remove.
                if (prev?.asJsonObject?.get("deleted")?.asBoolean == true) continue
                ops.add(op(base, songId, "marker.remove").apply { addProperty("markerId", id) })
            } else {
                // The put always carries both positionMs and label, even if only one changed or
                // only another key differed.
                ops.add(op(base, songId, "marker.put").apply {
                    addProperty("markerId", id)
                    add("positionMs", next.asJsonObject.get("positionMs"))
                    add("label", next.asJsonObject.get("label"))
                })
            }
        }
        // A baseline is emitted only for a song new in this diff with a positive playCount.
        if (before == null && (after.get("playCount")?.asInt ?: 0) > 0) {
            ops.add(op(base, songId, "play.baseline").apply {
                addProperty("baselineId", UUID.randomUUID().toString())
                add("count", after.get("playCount"))
                add("sourceImportIds", JsonArray().apply { add(installationId) })
                add("replacesBaselineId", JsonNull.INSTANCE)
            })
        }
        return ops
    }

    /**
     * Every operation gets a fresh random id, so calling operations twice on the same input gives
     * different ids.
     */
    private fun op(base: String?, songId: String, kind: String): JsonObject =
        JsonObject().apply {
            addProperty("id", UUID.randomUUID().toString())
            add("base", if (base != null) JsonPrimitive(base) else JsonNull.INSTANCE)
            addProperty("kind", kind)
            addProperty("songId", songId)
        }
}
