package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.flow.MutableStateFlow

// This file shows one part of the PersonalSyncRepository class. This part loads a song's
// saved version history and inspects a single revision within it.
// Members used here that are declared in other parts:
//   val state: StateFlow<State>
//   val dao: CloudSyncDao
//   fun owner(): String
//   suspend fun binding(owner: String): CloudSyncBinding?
//   private suspend fun action(block: suspend () -> Unit)
//   private suspend fun requireRestoredOwner(user: String)
//   companion object with stringOrNull
//   classes State, History, HistoryEntry
class PersonalSyncRepository(
    private val client: PersonalSyncClient,
) {
    private val mutableState: MutableStateFlow<State>
    private var historyLocal: JsonObject? = null

    suspend fun loadHistory(songId: String, older: Boolean) = action {
        val user = owner(); requireRestoredOwner(user)
        // History for another song is ignored.
        val current = state.value.history?.takeIf { it.songId == songId }
        // Returns early when asked for older entries but there is no loaded history for this song
        // or no next cursor; a fresh load always starts from the first page.
        val cursor = if (older) current?.next ?: return@action else null
        val root = client.history(user, cursor)
        val checked = binding(user) ?: error("Review private enrollment before browsing history")
        // History from a server generation other than the bound one is refused.
        require(root["generation"].asString == checked.generation) { "Review server recovery before browsing current history" }
        val entries = root.getAsJsonArray("entries").map { it.asJsonObject.let { r -> HistoryEntry(r["revision"].asString, r["committedAt"].asString, r["reviewable"].asBoolean) } }
        // Older pages are appended to the entries already shown, so current is non-null here.
        mutableState.value = state.value.copy(
            message = "Choose a version to inspect. Browsing does not change your library.",
            history = History(songId, (if (older) current!!.entries else emptyList()) + entries, stringOrNull(root["next"]))
        )
    }

    suspend fun inspectHistory(revision: String) = action {
        val user = owner(); requireRestoredOwner(user)
        val history = checkNotNull(state.value.history)
        val row = client.historyDetail(user, revision, history.songId)
        val generation = row["generation"].asString
        // A missing binding also fails this check.
        require(generation == binding(user)?.generation) { "Review server recovery before undo" }
        val bound = checkNotNull(binding(user))
        // Attaches the stored tag shadow, or an empty object when none exists.
        row.add("tagLabels", dao.shadow(bound.server, user, bound.scope, "library", "tags")?.shadowJson?.let(JsonParser::parseString) ?: JsonObject())
        historyLocal = null
        mutableState.value = state.value.copy(history = history.copy(detail = row, error = null), message = "Inspect this version and select the fields to restore. Audio and video bytes are not restored by text undo.")
    }

}
