package com.evrario.pitchplay.data.personalsync

import androidx.room.withTransaction
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.evrario.pitchplay.data.db.CloudSyncShadow
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import kotlinx.coroutines.flow.MutableStateFlow

// This file is an excerpt of PersonalSyncRepository. It covers the history undo preview and
// confirm steps, plus the checks that the restored private history belongs to the signed-in owner.
// Members used here and declared in other parts of the class:
//   val state: StateFlow<State>
//   val dao: CloudSyncDao
//   fun owner(): String
//   suspend fun binding(owner: String): CloudSyncBinding?
//   private suspend fun action(block: suspend () -> Unit)
//   class History (nested)
//   class State (nested)
class PersonalSyncRepository(
    private val db: PitchPlayDatabase,
    private val client: PersonalSyncClient,
) {
    private val mutableState = MutableStateFlow(State())
    private var historyLocal: JsonObject? = null

    suspend fun previewHistoryUndo(fields: Set<String>) = action {
        val owner = owner()
        requireRestoredOwner(owner)
        val history = checkNotNull(state.value.history)
        val detail = checkNotNull(history.detail)
        require(fields.isNotEmpty())
        // Each requested field must appear in the revision detail's fields object.
        require(fields.all { detail.getAsJsonObject("fields").has(it) })
        val binding = checkNotNull(binding(owner))
        val generation = checkNotNull(binding.generation)
        val body =
            JsonObject().apply {
                add("revision", detail["revision"])
                addProperty("songId", history.songId)
                // Sorting the field names keeps the request body the same for the same set,
                // whatever the set's order.
                add("fields", JsonArray().also { array -> fields.sorted().forEach(array::add) })
            }
        val preview = client.historyPreview(owner, generation, body)
        // The preview must come from the generation this binding holds, or it is rejected.
        require(preview["generation"].asString == binding.generation)
        // The local snapshot is read inside a transaction and kept until confirmation clears it.
        historyLocal = db.withTransaction { localLibrary() }
        preview.add("currentLocal", historyLocal!!.getAsJsonObject("songs")[history.songId])
        mutableState.value =
            state.value.copy(
                message = "Review these changes before creating a new undo revision.",
                history = history.copy(preview = preview),
            )
    }

    suspend fun confirmHistoryUndo() = action {
        val owner = owner()
        requireRestoredOwner(owner)
        val history = checkNotNull(state.value.history)
        val preview = checkNotNull(history.preview)
        // The checks, acknowledgement, apply and conflict removal share one transaction, so a
        // failed check rolls back any writes already made.
        db.withTransaction {
            val binding = requireNotNull(dao.binding(SERVER, owner, PRIVATE))
            val song = requireNotNull(dao.song(history.songId))
            if (localSong(history.songId) == localSong(song)) {
                // The local song must still equal the snapshot sent with the preview; any edit
                // since then fails here.
                check(preview["currentLocal"] == songObject(history.songId, song))
                val revisionId = preview["revisionId"].asString
                // Pending edits are either empty or must be acknowledged in exactly one row
                // matching the current edit serial.
                require(song.pendingEdits.trim() == "{}" || dao.acknowledgeEdits(history.songId, revisionId, song.editSerial) == 1)
                dao.applyPrivateSong(
                    songId = history.songId,
                    updatedAt = iso(),
                    visibility = "private",
                    deleted = false,
                    fields = fields(preview, song.localUpdatedAt),
                    expectedFontId = song.fontId,
                )
                dao.deleteConflict(
                    SERVER,
                    owner,
                    PRIVATE,
                    history.songId,
                    SyncConflictType.UPDATE_UPDATE.name,
                    preview.get("cloudCurrent"),
                )
            }
        }
        historyLocal = null
        mutableState.value =
            state.value.copy(
                history = history.copy(preview = null),
                message = "Reviewed undo queued for automatic sync or Sync now. Newer edits remain protected.",
            )
    }

    private suspend fun archiveRecords(): List<CloudSyncShadow> =
        dao.bindings()
            .filter { it.scope.startsWith("restore-review:") }
            .flatMap { dao.shadows(it.server, it.accountId, it.scope) }
            .filter { it.entityType == "backup_review" && it.shadowJson != null }

    private fun archiveOwners(archive: JsonObject): Set<String> =
        archive.getAsJsonArray("bindings")
            .map { it.asJsonObject }
            .filter { it["server"].asString == SERVER && it["scope"].asString == PRIVATE }
            .map { it["accountId"].asString }
            .toSet()

    private suspend fun requireRestoredOwner(user: String) {
        val owners =
            archiveRecords()
                .flatMap { archiveOwners(JsonParser.parseString(it.shadowJson).asJsonObject) }
                .toSet()
        // Every private-scope binding in every restored archive must match the signed-in account;
        // with no archives the set is empty and the check passes.
        require(owners.all { it == user }) { "Restored private history belongs to another account. Sign in as its original owner before uploading this library" }
    }

}

private const val SERVER = "https://sync.pitchplay.example"
private const val PRIVATE = "private"
