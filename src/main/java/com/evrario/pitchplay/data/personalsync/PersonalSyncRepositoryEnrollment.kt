package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonObject
import com.evrario.pitchplay.data.db.CloudSyncBinding
import com.evrario.pitchplay.data.db.CloudSyncShadow
import kotlin.jvm.internal.Ref

internal suspend fun PersonalSyncRepository.confirmEnrollmentSongs(
    user: String,
    remote: Ref.ObjectRef<JsonObject>,
    normalized: JsonObject,
    selected: Set<String>,
    identityChoices: Map<String, PersonalSyncRepository.IdentityChoice>,
    local: JsonObject,
) {
    var binding = this.binding(user)
        ?: CloudSyncBinding("https://sync.pitchplay.example", user, "private")
    // Revision is checked only for an existing enrollment (non-null generation); a first
    // enrollment accepts whatever revision the server reports.
    if (binding.generation != null &&
        binding.revision != PersonalSyncRepository.stringOrNull(remote.element["revision"])
    ) {
        throw IllegalArgumentException("Sync existing enrollment before adding songs from a changed server snapshot")
    }
    // A differing generation stops enrollment before the binding or any shadow is written.
    if (binding.generation != null && binding.generation != remote.element["generation"].asString) {
        throw IllegalArgumentException("Server recovery requires reconciliation before enrollment")
    }
    binding = binding.copy(
        generation = remote.element["generation"].asString,
        revision = PersonalSyncRepository.stringOrNull(remote.element["revision"]),
    )
    dao.putBinding(binding)
    val songs = normalized.getAsJsonObject("songs")
    selected.forEach { id ->
        val existing = dao.shadow(binding.server, user, binding.scope, "song", id)
        if (existing == null && songs.has(id)) {
            // A choice is required only for selected songs with no shadow that exist on the
            // server; throwing here leaves the binding already stored.
            val choice = identityChoices[id] ?: error("Explicitly review the identity and values for '$id' before linking")
            linkReviewedSong(binding, id, local, normalized, remote.element, choice)
        }
        // An existing shadow keeps its payload and is only marked dirty; a new one stores the
        // server's copy, or null when the server lacks the song.
        if (existing != null) dao.putShadow(existing.copy(dirty = true))
        else dao.putShadow(
            CloudSyncShadow(
                binding.server,
                user,
                binding.scope,
                "song",
                id,
                songs.get(id)?.toString(),
                binding.revision,
                binding.generation,
                dirty = true,
            ),
        )
        draft(binding, id)
    }
    // Songs present on the server but absent locally are recorded as dirty shadows without a payload.
    songs.keySet().filterNot { local.getAsJsonObject("songs").has(it) }.forEach { id ->
        dao.putShadow(
            CloudSyncShadow(
                binding.server,
                user,
                binding.scope,
                "song",
                id,
                null,
                binding.revision,
                binding.generation,
                dirty = true,
            ),
        )
    }
    // Library shadows are written without the dirty flag.
    dao.putShadow(
        CloudSyncShadow(
            binding.server,
            user,
            binding.scope,
            "library",
            "tags",
            normalized.get("tags").toString(),
            binding.revision,
            binding.generation,
        ),
    )
    dao.putShadow(
        CloudSyncShadow(
            binding.server,
            user,
            binding.scope,
            "library",
            "order",
            normalized.get("order").toString(),
            binding.revision,
            binding.generation,
        ),
    )
}
