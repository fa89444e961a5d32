package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.evrario.pitchplay.data.db.CloudSyncShadow
import java.util.UUID

internal suspend fun PersonalSyncRepository.catalogAdoptionSong(
    expectedOwner: String,
    expectedGeneration: String,
    preview: JsonObject,
    songId: String?
) {
    check(owner() == expectedOwner) { "Library owner changed" }
    val binding = checkNotNull(binding(expectedOwner)) {
        "Review private library enrollment first"
    }
    // The preview must have been built against the library's current revision and generation;
    // otherwise a newer revision would be overwritten by a stale preview.
    check(
        binding.generation == expectedGeneration &&
            PersonalSyncRepository.stringOrNull(preview["base"]) == binding.revision
    ) { "The private library changed; refresh the catalog preview" }
    val operations = dao.operations(binding.server, expectedOwner, binding.scope)
    // An empty operation list passes; any queued operation not yet receipted or superseded blocks
    // adoption.
    check(operations.all { it.state in setOf("receipted", "superseded") }) {
        "Sync or review pending local changes before adopting catalog changes"
    }
    val flight = dao.shadow(binding.server, expectedOwner, binding.scope, "flight", "active")
    // A flight row with null JSON counts as idle.
    check(flight?.shadowJson == null) { "Finish the current private sync first" }
    // A null songId throws here, before anything is written.
    val gate = dao.shadow(binding.server, expectedOwner, binding.scope, "song", songId!!)
    if (gate == null) {
        // Without a gate, an existing local song with this id would be silently claimed, so
        // adoption stops instead.
        check(db.songDao().getById(songId) == null) {
            "Review the existing local song identity before adopting this catalog song"
        }
        dao.putShadow(
            CloudSyncShadow(
                binding.server,
                expectedOwner,
                binding.scope,
                "song",
                songId,
                null,
                binding.revision,
                binding.generation,
                syncEnabled = true
            )
        )
    } else {
        check(gate.syncEnabled) { "Enable this song before adopting catalog changes" }
    }
    val local = capture.image()
    // The copy keeps the caller's preview unchanged by the added id and kind.
    val payload = preview.deepCopy()
    payload.addProperty("id", UUID.randomUUID().toString())
    payload.addProperty("kind", "catalog.adopt")
    val operation = PersonalSyncCapture.record(
        binding,
        "song",
        songId,
        payload,
        dao.nextSequence(binding.server, expectedOwner, binding.scope).toLong()
    ).also { dao.enqueue(it) }
    // This flight row makes the check above reject further adoptions until it is cleared.
    dao.putShadow(
        CloudSyncShadow(
            binding.server,
            expectedOwner,
            binding.scope,
            "flight",
            "active",
            JsonObject().also {
                it.add("local", local)
                it.add("operationIds", JsonArray().also { ids -> ids.add(operation.operationId) })
            }.toString(),
            binding.revision,
            binding.generation
        )
    )
}
