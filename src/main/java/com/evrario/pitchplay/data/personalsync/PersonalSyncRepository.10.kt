package com.evrario.pitchplay.data.personalsync

import androidx.room.withTransaction
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.evrario.pitchplay.data.db.CloudSyncShadow
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PersonalSyncRepository(
    private val db: PitchPlayDatabase,
    private val client: PersonalSyncClient,
) {
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    data class RecoveryReview(
        val kind: String,
        val source: JsonObject,
        val operation: JsonObject,
        val rows: List<JsonObject>,
    )

    data class EnrollmentReview(val source: JsonObject, val proposal: JsonObject, val rows: List<JsonObject>)

    data class State(
        val currentUsername: String? = null,
        val candidateUsername: String? = null,
        val sessionAuthenticated: Boolean = false,
        val sessionExpired: Boolean = false,
        val generation: Long? = null,
        val log: JsonObject? = null,
        val newestReceipt: JsonObject? = null,
        val fileRefs: List<PersonalSyncFileRef> = emptyList(),
        val pendingFileRefs: List<PersonalSyncPendingFileRef> = emptyList(),
        val recoveryCodes: List<String> = emptyList(),
        val repaired: List<String> = emptyList(),
        val webContinuationNotice: String = "Check /r/ before creating a replacement if one might already exist outside the app.",
        val checkingExisting: Boolean = false,
        val confirmingExisting: Boolean = false,
        val isSubmitting: Boolean = false,
        val status: String = "Checking sync session…",
        val error: String? = null,
        val updateAvailable: Boolean = false,
        val pendingRecoveryTransactionId: String? = null,
        val recoveryReview: RecoveryReview? = null,
        val legacyReview: PersonalSyncLegacy.Review? = null,
        val removalUpload: Pair<String, Long>? = null,
        val enrollmentReview: EnrollmentReview? = null,
    )

    /**
     * Carries the received and failed counts the retry expected, so the caller can show them
     * before asking for a newer review.
     */
    class RecoveryRetryCountMismatch(val expectedReceived: Long, val expectedFailed: Long) :
        IllegalStateException("The server count changed. Retry needs a newer exact reviewed count.")

    private suspend fun prepareLegacyReview(user: String, source: JsonObject) {
        // One shadow row per user under this fixed key holds the migration review, and
        // confirmLegacyMigration reads the same key back.
        val key = CloudSyncShadow("https://sync.pitchplay.example", user, "private", "migration", "active")
        val existing = dao.shadow(key.server, user, key.scope, key.entityType, key.entityId)
        val existingJson = existing?.shadowJson?.let { JsonParser.parseString(it).asJsonObject }
        // The stored proposal is reused while the legacy source digest and generation are unchanged
        val reviewJson = if (
            existingJson?.getAsJsonObject("source")?.get("sourceDigest") == source["sourceDigest"] &&
            existingJson?.getAsJsonObject("source")?.get("generation") == source["generation"]
        ) existingJson!! else db.withTransaction {
            // The identity and the new proposal commit in one transaction, so a stored proposal
            // never names an installation id that was not saved.
            val installationId = dao.ensureIdentity("installation", 0L).uuid
            JsonObject().apply {
                add("source", source.deepCopy())
                add("operation", PersonalSyncLegacy.propose(source, installationId))
                addProperty("submitted", false)
                dao.putShadow(key.copy(shadowJson = toString(), generation = source["generation"].asString))
            }
        }
        
        // This step only records server state; local songs stay untouched until enrollment.
        _state.value = _state.value.copy(
            legacyReview = PersonalSyncLegacy.review(
                source,
                reviewJson.getAsJsonObject("operation"),
                reviewJson["submitted"].asBoolean
            ),
            status = "Review the legacy server migration. No local songs will be enrolled or changed by this step.",
            error = null,
        )
    }

    suspend fun confirmLegacyMigration(historicalCounts: Map<String, Long>) {
        action {
            val owner = owner()
            val existing = dao.shadow("https://sync.pitchplay.example", owner, "private", "migration", "active")
                ?: error("Review the legacy migration first")
            val shadow = JsonParser.parseString(checkNotNull(existing.shadowJson)).asJsonObject
            val source = shadow.getAsJsonObject("source")
            val proposal = shadow.getAsJsonObject("operation")
            val baselined = PersonalSyncLegacy.withBaselines(
                proposal,
                source,
                historicalCounts,
            )
            // Once submitted, the counts are frozen. A retry must rebuild exactly the stored
            // operation, so a resend matches what the server may already hold.
            require(!shadow["submitted"].asBoolean || baselined == proposal) {
                "This migration was already submitted. Retry its exact reviewed counts first"
            }
            // The submitted flag is saved before the network call, so a crash or a failed promote
            // still holds the next attempt to these same counts.
            shadow.add("operation", baselined)
            shadow.addProperty("submitted", true)
            dao.putShadow(existing.copy(shadowJson = shadow.toString()))
            _state.value = _state.value.copy(
                legacyReview = PersonalSyncLegacy.review(
                    source,
                    baselined,
                    true
                )
            )
            val result = client.promote(owner, source["generation"].asString, baselined)
            // The reply must be for the generation that was reviewed and carry this operation's
            // id; otherwise the shadow is never marked completed.
            require(result["generation"] == source["generation"]) { "Server recovery changed during migration" }
            require(result.getAsJsonObject("receipt")["id"] == baselined["id"]) { "Unexpected migration receipt" }
            shadow.add("receipt", result["receipt"])
            shadow.addProperty("completed", true)
            dao.putShadow(existing.copy(shadowJson = shadow.toString()))
            _state.value = _state.value.copy(
                status = "Server migration completed. Review enrollment next to choose or link this device's songs.",
                legacyReview = null,
            )
        }
    }
}
