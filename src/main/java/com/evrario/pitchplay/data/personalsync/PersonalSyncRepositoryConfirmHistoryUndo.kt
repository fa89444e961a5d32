package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.evrario.pitchplay.data.db.CloudSyncShadow
import java.util.UUID

/**
 * Queue a history undo for one focused song, refusing if any local changes stand in the way.
 */
private suspend fun PersonalSyncRepository.confirmHistoryUndo(
    user: String,
    preview: JsonObject,
    history: History
) {
    val binding = binding(user) ?: error("Required value was null.")
    // A preview from an older generation or revision is stale and refused.
    require(
        binding.generation == preview["generation"].asString &&
            binding.revision == preview["base"].stringOrNull()
    ) {
        "Sync the current library and refresh this history preview before undo"
    }
    // The local image must equal the one reviewed.
    require(capture.image() == historyLocal) {
        "Local edits changed during history review; sync and preview again"
    }
    val song = dao.shadow(binding.server, user, binding.scope, "song", history.songId)
    require(song?.syncEnabled == true) { "Enable this song before undo" }
    // Every queued operation must be receipted or superseded, so pending local edits are never
    // overwritten by the undo.
    require(
        dao.operations(binding.server, user, binding.scope)
            .none { it.state !in setOf("receipted", "superseded") } &&
            dao.shadow(binding.server, user, binding.scope, "flight", "active")?.shadowJson == null
    ) { "Sync or review existing local changes before undo; they will not be overwritten" }
    val operation = PersonalSyncCapture.record(
        binding,
        "history",
        history.songId,
        JsonObject().apply {
            // A fresh id keeps each confirmation distinct.
            addProperty("id", UUID.randomUUID().toString())
            listOf("base", "revision", "songId", "fields", "reviewDigest").forEach { add(it, preview[it]) }
        },
        dao.nextSequence(binding.server, user, binding.scope).toLong()
    )
    dao.enqueue(operation)
    // The active flight shadow holds the reviewed local image and this operation's id, so a second
    // undo is refused until that flight clears.
    dao.putShadow(
        CloudSyncShadow(
            binding.server,
            user,
            binding.scope,
            "flight",
            "active",
            JsonObject()
                .also {
                    it.add("local", historyLocal)
                    it.add("operationIds", JsonArray().also { values -> values.add(operation.operationId) })
                }.toString(),
            binding.revision,
            binding.generation
        )
    )
}
