package com.evrario.pitchplay.data.personalsync

import androidx.room.withTransaction
import com.google.gson.JsonObject
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

// This file shows part 12 of 25 of the PersonalSyncRepository class. This part holds the
// enrollment confirmation, which checks the reviewed preview against the local and server
// libraries, then saves it and starts the private metadata sync.
// Used here, declared in other parts:
//   fun owner(): String
//   private suspend fun action(block: suspend () -> Unit)
//   private suspend fun requireRestoredOwner(user: String)
//   suspend fun sync(s: String, function: (() -> Unit)? = null)
//   companion object Companion
//   class IdentityChoice
//   data class State

class PersonalSyncRepository {
    internal val db: PitchPlayDatabase
    private val client: PersonalSyncClient
    internal val mutableState = MutableStateFlow(State())
    private var previewOwner: String? = null
    private var previewRemote: JsonObject? = null
    private var previewLocal: JsonObject? = null
    private var promotionPreview: JsonObject? = null


    suspend fun confirmEnrollment(
        selected: Set<String>, identityChoices: Map<String, IdentityChoice>
    ) = action {
        val owner = owner()
        requireRestoredOwner(owner)
        // A preview built for another owner is rejected.
        require(previewOwner == owner)
        var remote = previewRemote ?: error("Review enrollment first")
        val reviewedLocal = previewLocal ?: error("Required value was null.")
        val currentLocal = db.withTransaction { readLocalLibrary(this) }
        // The local library is re-read and must equal the reviewed copy exactly, so enrollment
        // never applies choices made against a library that has since changed.
        require(currentLocal == reviewedLocal) { "The local library changed; review enrollment again" }
        // Every selected id must be a key of the reviewed "songs" object.
        if (selected.any { !reviewedLocal.getAsJsonObject("songs").has(it) }) {
            throw IllegalArgumentException("Failed requirement.")
        }
        val promotion = promotionPreview
        if (promotion == null) {
            val current = client.snapshot(owner)
            // Without a promotion, the server's revision and generation must still match the
            // reviewed snapshot; otherwise the user must review again.
            require(current.get("revision") == remote.get("revision") && current.get("generation") == remote.get("generation")) { "The server library changed; review enrollment again" }
        } else {
            // Each promotion request gets a fresh random id.
            client.promote(owner, promotion.get("generation").asString, JsonObject().apply { addProperty("id", UUID.randomUUID().toString()); add("expectedRevision", promotion.get("sourceRevision")) })
            // After a promotion the fresh server snapshot replaces the reviewed one
            remote = client.snapshot(owner)
        }
        val normalized = normalize(remote)
        db.withTransaction { applyEnrollment(owner, remote, normalized, selected, identityChoices, reviewedLocal) }
        mutableState.value = mutableState.value.copy(status = "Enrollment saved. Starting private metadata sync.", enrollmentPreview = null)
        // Clearing the previews means a repeated confirm fails with "Review enrollment first"
        // instead of enrolling twice.
        previewRemote = null
        previewLocal = null
        promotionPreview = null
        sync(owner)
    }


    companion object {
    }
}
