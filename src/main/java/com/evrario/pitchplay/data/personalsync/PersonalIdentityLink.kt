/*
 * Links a local library entry's marker and tag ids to those already on the server before syncing.
 * propose pairs each local marker with a server marker of the same id or, failing that, with the
 * first identical unclaimed server marker in sorted id order. It maps tags by equal label. It
 * returns a rewritten deep copy of the local entry, the id maps, and counts of markers left
 * unmatched on each side.
 */
package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal object PersonalIdentityLink {
    fun propose(
        local: JsonObject,
        remote: JsonObject,
        localTags: JsonObject,
        remoteTags: JsonObject,
    ): Plan {
        val localMarkers = local.getAsJsonObject("markers") ?: JsonObject()
        val remoteMarkers = remote.getAsJsonObject("markers") ?: JsonObject()
        // Server marker ids not yet claimed; removing each match ensures that no server marker is
        // linked to two local markers.
        val remaining = remoteMarkers.keySet().toMutableSet()
        val markerIds = mutableMapOf<String, String>()
        val markers = JsonObject()
        localMarkers.entrySet().forEach { (id, marker) ->
            // Keep the same id when the server has it, otherwise link to an identical server marker.
            val remoteId = id.takeIf(remaining::contains)
                ?: remaining.sorted().firstOrNull { remoteMarkers[it] == marker }
            if (remoteId != null) {
                remaining -= remoteId
                markerIds[id] = remoteId
            }
            // A matched marker is stored under the server id, so local "a" matched to server "b"
            // is keyed "b"; an unmatched marker keeps its local id.
            markers.add(remoteId ?: id, marker.deepCopy())
        }
        val tagIds = mutableMapOf<String, String>()
        (local.getAsJsonArray("tagIds") ?: JsonArray()).forEach { element ->
            val id = element.asString
            val label = localTags.getAsJsonObject(id)?.get("label")
            // Labels are compared as JsonElements, so a missing local label matches only a server
            // tag that also lacks one; the first match in server order wins.
            remoteTags.entrySet().firstOrNull { it.value.asJsonObject["label"] == label }
                ?.key?.let { tagIds[id] = it }
        }
        val linked = local.deepCopy()
        linked.add("markers", markers)
        val tags = JsonArray()
        (local.getAsJsonArray("tagIds") ?: JsonArray()).forEach { tags.add(tagIds[it.asString] ?: it.asString) }
        linked.add("tagIds", tags)
        // Media fields always come from the server copy, overwriting any local values.
        listOf("audio", "video").forEach { linked.add(it, remote[it]) }
        return Plan(
            local = linked,
            markerIds = markerIds,
            tagIds = tagIds,
            unmatchedLocal = localMarkers.size() - markerIds.size,
            unmatchedServer = remaining.size,
        )
    }

    data class Plan(
        val local: JsonObject,
        val markerIds: Map<String, String>,
        val tagIds: Map<String, String>,
        val unmatchedLocal: Int,
        val unmatchedServer: Int,
    )
}
