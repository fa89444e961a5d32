package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonParser
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import kotlinx.coroutines.flow.MutableStateFlow

class PersonalSyncRepository(
    internal val db: PitchPlayDatabase,
    internal val mutableState: MutableStateFlow<State>
) {
    suspend fun refreshLocal() = action { refreshRows(owner()) }

    private suspend fun refreshRows(owner: String) {
        val shadows = dao.shadows("https://sync.pitchplay.example", owner, "private")
        val songShadows = shadows.filter { it.entityType == "song" }
        // Receipted and superseded operations are settled; any other state marks its entity as
        // pending. Archive pendingMessages counts use the same rule.
        val activeOperations = dao.operations("https://sync.pitchplay.example", owner, "private")
            .filter { it.state !in setOf("receipted", "superseded") }
            .map { it.entityId }
            .toSet()
        val songs = db.songDao().getAll().associateBy { it.id }
        val archives = archiveRecords().map { record ->
            val root = JsonParser.parseString(record.shadowJson).asJsonObject
            // An archive that records no owners is also restorable, because all() is true on an
            // empty list.
            RestoreArchive(
                archiveId = record.entityId,
                songs = root.getAsJsonArray("shadows").count { it.asJsonObject["entityType"].asString == "song" },
                pendingMessages = root.getAsJsonArray("operations").count { it.asJsonObject["state"].asString !in setOf("receipted", "superseded") },
                // Restorable only when every owner recorded in the archive is the current owner
                canRestore = archiveOwners(root).all { it == owner }
            )
        }
        // copy keeps every other State field; only songs and archives are replaced. A song without
        // a local row shows its id as title.
        mutableState.value = mutableState.value.copy(
            songs = songShadows.map { shadow ->
                SongState(
                    songId = shadow.entityId,
                    title = songs[shadow.entityId]?.title ?: shadow.entityId,
                    syncEnabled = shadow.syncEnabled,
                    hasPendingMessage = shadow.entityId in activeOperations
                )
            },
            archives = archives
        )
    }
}
