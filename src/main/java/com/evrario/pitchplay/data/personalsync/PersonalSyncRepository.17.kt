package com.evrario.pitchplay.data.personalsync

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.evrario.pitchplay.data.db.CloudSyncBinding
import com.evrario.pitchplay.data.db.CloudSyncDao
import com.evrario.pitchplay.data.db.CloudSyncShadow

class PersonalSyncRepository(
    private val context: Context,
    internal val dao: CloudSyncDao
) {
    internal val capture = PersonalSyncCapture(context)

    /**
     * Captures the local library, queues the pending tag, song and order operations
     * against the remote state, marks the drafts as superseded and stores the result
     * as the in-flight shadow.
     */
    private suspend fun freeze(binding: CloudSyncBinding, remote: JsonObject, blocked: Set<String>): JsonObject {
        val local = capture.image()
        val songs = local.getAsJsonObject("songs")
        val songRecords = dao.shadows(binding.server, binding.accountId, binding.scope)
            .filter { it.entityType == "song" && it.syncEnabled && it.entityId !in blocked }
        val songIds = songRecords.map { it.entityId }.toSet()
        // An active order conflict keeps library/order drafts out of this freeze, so they stay
        // drafts and no library.order operation is built.
        val order = dao.shadow(binding.server, binding.accountId, binding.scope, "order_conflict", "active")?.shadowJson != null
        val operations = dao.operations(binding.server, binding.accountId, binding.scope).filter {
            (!order || it.entityType != "library" || it.entityId != "order") && it.state == "draft" && (it.entityType != "song" || it.entityId in songIds)
        }
        val affectedSongs = operations.filter { it.entityType == "song" }.map { it.entityId }.toSet()
        val ids = JsonArray()
        val tagShadow = dao.shadow(binding.server, binding.accountId, binding.scope, "library", "tags")
        val previousTags = tagShadow?.shadowJson?.let { JsonParser.parseString(it).asJsonObject } ?: JsonObject()
        val currentTags = local.getAsJsonObject("tags")
        // Tags are gathered from every synced song, not only from songs with pending drafts.
        val affectedTags = songIds.flatMap { id -> songs.get(id)?.asJsonObject?.getAsJsonArray("tagIds")?.map { it.asString } ?: emptyList() }.toSet()
        if (operations.isNotEmpty()) {
            affectedTags.forEach { tagId ->
                if (currentTags.get(tagId) != previousTags.get(tagId)) {
                    val label = currentTags.getAsJsonObject(tagId).get("label").asString
                    // A local label already held by a different remote tag id aborts the freeze
                    // before any draft is marked superseded.
                    if (remote.getAsJsonObject("tags").entrySet().any { it.key != tagId && it.value.asJsonObject.get("label")?.asString == label }) throw IllegalArgumentException("The tag '$label' has a different server identity and needs review")
                    val operation = op("tag.put", binding)
                    operation.addProperty("tagId", tagId)
                    operation.addProperty("label", label)
                    freezeEnqueue(binding, ids, operation, "library", "tags")
                }
            }
        }
        val device = dao.ensureIdentity("installation", 0L).uuid
        songRecords.filter { it.entityId in affectedSongs }.forEach { shadow ->
            val previousSong = shadow.shadowJson?.let { JsonParser.parseString(it).asJsonObject }
            val current = songs.get(shadow.entityId)?.asJsonObject
            val local = operations.filter { it.entityId == shadow.entityId }.map { JsonParser.parseString(it.payloadJson).asJsonObject }
            local.lastOrNull { it["kind"].asString == "local.baseline" }?.let { existing ->
                val baseline = op("play.baseline", binding.copy(revision = shadow.revision))
                existing.entrySet().forEach { (key, value) -> if (key != "kind") baseline.add(key, value) }
                freezeEnqueue(binding, ids, baseline, "song", shadow.entityId)
            }
            val plays = local.filter { it["kind"].asString == "local.play" }
            PersonalSyncMerge.operations(
                previousSong,
                current,
                shadow.entityId,
                shadow.revision,
                device
            ).forEach { proposed ->
                if (plays.isNotEmpty() && previousSong != null && proposed["kind"]?.asString == "song.patch") {
                    // With local plays queued, lastPlayedAt is dropped from the patch, and a patch
                    // left with no changes is not queued.
                    proposed.getAsJsonObject("changes").remove("lastPlayedAt")
                    if (proposed.getAsJsonObject("changes").size() == 0) return@forEach
                }
                freezeEnqueue(binding, ids, proposed, "song", shadow.entityId)
            }
            if (current != null && previousSong != null && plays.isNotEmpty()) {
                val operation = op("play.events", binding.copy(revision = shadow.revision))
                operation.addProperty("songId", shadow.entityId)
                val events = JsonObject()
                // Events are keyed by eventId, so a repeated id keeps its last timestamp.
                plays.forEach { events.add(it["eventId"].asString, it["at"]) }
                operation.add("events", events)
                freezeEnqueue(binding, ids, operation, "song", shadow.entityId)
            }
            if (current != null && previousSong?.get("tagIds") != current["tagIds"]) {
                val operation = op("song.tags", binding.copy(revision = shadow.revision))
                operation.addProperty("songId", shadow.entityId)
                operation.add("tagIds", current["tagIds"])
                freezeEnqueue(binding, ids, operation, "song", shadow.entityId)
            }
        }
        if (operations.isNotEmpty() && !order) {
            val latest = operations.lastOrNull { it.entityType == "library" && it.entityId == "order" }
            // The newest order draft wins; without one the captured local order is used.
            val desired = latest?.payloadJson?.let { JsonParser.parseString(it).asJsonObject.getAsJsonArray("songIds") } ?: local.getAsJsonArray("order")
            val merged = JsonArray()
            // A planned delete is an affected song that has a shadow but is missing from the local
            // capture.
            val plannedDeletes = songRecords.filter { it.entityId in affectedSongs && it.shadowJson != null && !songs.has(it.entityId) }.map { it.entityId }.toSet()
            // Ids kept are synced locally or already on the server, minus planned deletes, first
            // occurrence only; remote ids not listed are appended in remote order. Desired [b,a,x]
            // with remote [a,b,c] and x unknown gives [b,a,c].
            desired.filter { if (it.asString in plannedDeletes) false else it.asString in songIds || remote.getAsJsonArray("order").any { remoteId -> remoteId.asString == it.asString } }.distinctBy { it.asString }.forEach(merged::add)
            val seen = merged.map { it.asString }.toSet()
            remote.getAsJsonArray("order").filter { it.asString !in seen && it.asString !in plannedDeletes }.forEach(merged::add)
            // An order equal to the remote one queues nothing.
            if (merged != remote.get("order")) {
                val operation = op("library.order", binding)
                operation.add("songIds", merged)
                freezeEnqueue(binding, ids, operation, "library", "order")
            }
        }
        // Drafts are superseded only after every replacement is queued.
        operations.forEach { dao.markState(it.operationId, "superseded") }
        return JsonObject().also { it.add("local", local); it.add("operationIds", ids) }.also { flight ->
            dao.putShadow(CloudSyncShadow(binding.server, binding.accountId, binding.scope, "flight", "active", flight.toString(), binding.revision, binding.generation))
        }
    }

}
