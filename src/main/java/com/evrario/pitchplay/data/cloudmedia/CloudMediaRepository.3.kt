package com.evrario.pitchplay.data.cloudmedia

import android.content.Context
import android.util.AtomicFile
import com.google.gson.Gson
import com.evrario.pitchplay.data.cloud.CloudAccountRepository
import com.evrario.pitchplay.data.db.CloudSyncShadow
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow

class CloudMediaRepository @Inject constructor(@ApplicationContext context: Context, private val db: PitchPlayDatabase, private val accounts: CloudAccountRepository, private val personal: PersonalSyncRepository, private val gson: Gson) {
    private companion object { const val ORIGIN = "https://sync.pitchplay.example"; const val SPACE = "private" }
    private val file = AtomicFile(File(context.filesDir, "personal_cloud_media_transfer_v1.json"))
    private val mutableTransfers = MutableStateFlow<Map<String, MediaTransferState>>(emptyMap())
    // Writes the shadow only when the state differs from the saved one.
    private suspend fun record(owner: String, state: MediaTransferState) {
        val id = stateId(state.songId, state.role, state.direction)
        if (saved(owner, state.songId, state.role, state.direction) != state) db.cloudSyncDao().putShadow(CloudSyncShadow(origin = ORIGIN, userId = owner, spaceId = SPACE, entityType = "media_transfer", entityId = id, shadowJson = gson.toJson(state)))
        // The in-memory map is updated even when the database write is skipped.
        mutableTransfers.value = mutableTransfers.value + (id to state)
    }
    // Rebuilds the transfer map from stored shadows, downgrading states whose local file or server reference no longer matches.
    suspend fun refreshStatus() {
        // With no bound user, the current map is left unchanged.
        val owner = accounts.state.value.boundUserId ?: return
        val binding = db.cloudSyncDao().binding(ORIGIN, owner, SPACE)
        val snapshot = db.cloudSyncDao().shadows(ORIGIN, owner, SPACE)
        val refreshed = buildMap {
            for (row in snapshot.filter { it.entityType == "media_transfer" && it.shadowJson != null }) {
                var state = gson.fromJson(row.shadowJson, MediaTransferState::class.java)
                // A missing binding also counts as a generation mismatch, so every state is marked
                // needs_review whatever its status.
                if (state.generation != binding?.generation) state = state.copy(status = "needs_review")
                else when (state.status) {
                    "ready_offline" -> {
                        val song = db.songDao().getById(state.songId)
                        val path = if (state.role == "audio") song?.audioPath else song?.videoPath
                        val local = path?.let(::File)
                        // Reuse needs an exact match on both byte length and modification time. A
                        // touched, resized or missing file, or a missing song, falls back to
                        // download_pending.
                        val reusable = local != null && local.isFile && local.length() == state.bytes && local.lastModified() == state.modified
                        if (!reusable) state = state.copy(status = "download_pending")
                    }
                    "retained" -> {
                        val current = personal.serverMediaReferences(state.songId)[state.role]
                        // The server reference for this role must match on both hash and size, or
                        // the state drops to reference_pending.
                        if (current?.sha256 != state.sha256 || current?.bytes != state.bytes) state = state.copy(status = "reference_pending")
                    }
                }
                put(row.entityId, state)
            }
        }
        // This replaces the whole map, so any entry not backed by a stored shadow disappears.
        mutableTransfers.value = refreshed
    }
    @Throws(MediaTransferException::class)
    private suspend fun live(owner: String, song: String, generation: String) {
        val dao = db.cloudSyncDao()
        // A missing binding fails here too. The generation is checked before the song's pause
        // state.
        if (dao.binding(ORIGIN, owner, SPACE)?.generation != generation) throw MediaTransferException("recovery_review_required")
        val shadow = dao.shadow(ORIGIN, owner, SPACE, "song", song)
        // A song with no shadow is treated as paused.
        if (shadow?.syncEnabled != true) throw MediaTransferException("song_sync_paused")
    }
}
