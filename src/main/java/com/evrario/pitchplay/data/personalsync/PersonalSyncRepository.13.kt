package com.evrario.pitchplay.data.personalsync

import androidx.room.withTransaction
import com.google.gson.JsonObject
import com.evrario.pitchplay.data.db.CloudSyncBinding
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import kotlinx.coroutines.flow.MutableStateFlow

class PersonalSyncRepository(
    private val db: PitchPlayDatabase,
) {
    /**
     * When null, syncNow skips both the network check and the block call, so sync proceeds on any
     * connection.
     */
    var scheduling: PersonalSyncScheduler? = null

    private val mutableState = MutableStateFlow(State())

    // Records a reviewed local song change as an operation that stays in the "draft" state.
    internal suspend fun draft(b: CloudSyncBinding, id: String) {
        // Sequences are drawn per server, account and scope of the binding, so each binding
        // numbers its operations independently.
        val sequence = dao.nextSequence(b.server, b.accountId, b.scope)
        val operation = PersonalSyncCapture.record(
            b,
            "song",
            id,
            JsonObject().apply {
                addProperty("kind", "local.reviewed")
                addProperty("songId", id)
            },
            sequence,
        )
        dao.enqueue(operation)
        dao.markState(operation.operationId, "draft")
    }

    suspend fun setSongEnabled(id: String, enabled: Boolean) {
        action {
            val owner = owner()
            // Checked before the transaction, so nothing is written for an unrestored owner.
            requireRestoredOwner(owner)
            db.withTransaction {
                dao.setSongScope(owner, id, enabled)
            }
            // Only reached once the scope change has committed; a failed write leaves the previous
            // message.
            mutableState.value = mutableState.value.copy(
                message = if (enabled) {
                    "Sync enabled for this song. Pending local changes will be reconciled at the next sync."
                } else {
                    "Future transfers for this song are paused. Existing copies stay on the server and devices."
                },
            )
            refreshRows(owner)
        }
    }

    suspend fun syncNow() {
        action {
            sync(owner()) {
                // Without a scheduler there is no network policy to respect.
                check(scheduling?.networkAllowed() != false) {
                    "Metadata sync is waiting for an allowed connection"
                }
            }
            scheduling?.block(null)
        }
    }
}
