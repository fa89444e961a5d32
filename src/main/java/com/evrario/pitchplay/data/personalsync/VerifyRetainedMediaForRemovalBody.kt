package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonObject
import com.google.gson.JsonParser

internal suspend fun PersonalSyncRepository.verifyRetainedMediaForRemovalBody(
        expectedOwner: String,
        remote: JsonObject,
        expectedGeneration: String,
        songId: String,
        role: String,
        expected: PersonalMediaReference,
    ) {
        check(owner() == expectedOwner) { "Library owner changed" }
        val b = checkNotNull(binding(expectedOwner))
        val generation = remote["generation"]?.asString
        // Both the server's reported generation and the local binding must match the expected one;
        // on mismatch the state is flagged and removal aborts.
        if (generation != expectedGeneration || b.generation != expectedGeneration) {
            mutableState.value = state.value.copy(
                message = "The server was recovered. Review synchronization before removing downloads.",
                generationChanged = true,
            )
            error("The server generation changed; the local download was kept.")
        }
        val shadow = dao.shadow(b.server, expectedOwner, b.scope, "song", songId)
        check(shadow?.generation == expectedGeneration) {
            "The local acknowledgement is from an older generation"
        }
        val local = shadow?.shadowJson?.let {
            PersonalMediaReference.fromJson(JsonParser.parseString(it).asJsonObject[role])
        }
        val serverRow = remote.getAsJsonObject("songs")?.getAsJsonObject(songId)
        val server = serverRow?.let { value ->
            val deleted = value["tombstone"]?.let { !it.isJsonNull } == true
            if (deleted) null else PersonalMediaReference.fromJson(value[role])
        }
        // Removal proceeds only when server and local references both equal the expected one
        // exactly.
        check(server == expected && local == expected) {
            "The server no longer acknowledges these exact bytes. The local file was kept."
        }
    }
