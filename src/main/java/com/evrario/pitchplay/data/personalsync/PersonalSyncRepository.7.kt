package com.evrario.pitchplay.data.personalsync

import androidx.room.withTransaction
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.evrario.pitchplay.data.db.CloudSyncShadow
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import kotlinx.coroutines.flow.MutableStateFlow

class PersonalSyncRepository(
    private val db: PitchPlayDatabase,
    private val client: PersonalSyncClient,
) {
    private val mutableState = MutableStateFlow(State())
    var scheduling: PersonalSyncScheduler? = null
    private var restoreRecord: CloudSyncShadow? = null
    private var restoreLocal: JsonObject? = null

    suspend fun prepareRestoreActivation(manifestId: String) {
        action {
            val user = owner()
            requireRestoredOwner(user)
            // single throws when no archive record, or more than one, has this manifest id.
            val shadow = archiveRecords().single { it.entityId == manifestId }
            val shadowJson = JsonParser.parseString(shadow.shadowJson).asJsonObject
            // singleOrNull yields null when no binding matches or several do, so either case ends
            // in the error below.
            val privateBinding = shadowJson.getAsJsonArray("bindings").map { it.asJsonObject }
                .singleOrNull {
                    it["server"].asString == "https://sync.pitchplay.example" &&
                        it["accountId"].asString == user && it["scope"].asString == "private"
                }
                ?: error("This archive has no private enrollment for the signed-in account. Review normal enrollment instead")
            val snapshot = client.snapshot(user)
            // Read inside a transaction so every table is seen at one consistent point.
            val local = db.withTransaction { buildLocal() }
            val ids = shadowJson.getAsJsonArray("shadows").map { it.asJsonObject }
                .filter {
                    it["entityType"].asString == "song" && it["accountId"].asString == user &&
                        it["scope"].asString == "private"
                }
                .map { it["entityId"].asString }
                .toSet()
            val songs = local.getAsJsonObject("songs").entrySet()
                .filter { it.key in ids }
                .associate { it.key to it.value.asJsonObject["title"].asString }
            // Both fields are kept for confirmRestoreActivation, which rereads the record and
            // compares it with this copy.
            restoreLocal = local
            restoreRecord = shadow
            mutableState.value = mutableState.value.copy(
                message = "Choose restored songs to reconcile. Archived requests stay archived; none will be replayed as transport requests.",
                restore = RestoreReview(
                    // Archived operations that never reached a final state.
                    manifestId, songs, shadowJson.getAsJsonArray("operations").count {
                        // Operations that are neither receipted nor superseded count as
                        // unfinished.
                        it.asJsonObject["state"].asString !in setOf("receipted", "superseded")
                    }, privateBinding["generation"] != snapshot["generation"],
                ),
            )
        }
    }

    suspend fun confirmRestoreActivation(selected: Set<String>) {
        action {
            val user = owner()
            requireRestoredOwner(user)
            val review = state.value.restore ?: error("Required value was null.")
            // The selection must be non-empty and limited to songs offered in the review.
            require(selected.isNotEmpty() && selected.all { review.songs.containsKey(it) })
            val record = restoreRecord ?: error("Required value was null.")
            // Rejects the confirm if the stored archive row changed after the review was prepared.
            require(
                dao.shadow(
                    record.server, record.accountId, record.scope,
                    record.entityType, record.entityId,
                ) == record,
            ) { "Archive changed; review again" }
            val payload = JsonParser.parseString(record.shadowJson).asJsonObject
            val selectedBinding = payload.getAsJsonArray("bindings").map { it.asJsonObject }
                .single {
                    it["server"].asString == "https://sync.pitchplay.example" &&
                        it["accountId"].asString == user && it["scope"].asString == "private"
                }
            db.withTransaction { applyConfirm(user, selectedBinding, payload, selected) }
            scheduling?.block("review")
            // Reached only after the transaction commits, so a failed apply leaves the pending
            // review intact.
            restoreRecord = null
            restoreLocal = null
            mutableState.value = mutableState.value.copy(restore = null)
            prepareReviewInternal()
        }
    }

}
