package com.evrario.pitchplay.data.personalsync

import androidx.room.withTransaction
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds the snapshots taken when a review is prepared, so a confirmation can be rejected if either
 * side changed since.
 */
class PersonalSyncRepository(
    internal val db: PitchPlayDatabase,
    private val client: PersonalSyncClient,
) {
    internal val mutableState = MutableStateFlow(State())
    private var reviewLocal: JsonObject? = null
    private var reviewRemote: JsonObject? = null
    var scheduling: PersonalSyncScheduler? = null

    enum class ReviewMode {
        MINE,
        THEIRS,
        MERGE,
    }

    suspend fun confirmReview(
        choices: Map<String, ReviewSelection>,
        orderChoice: OrderSelection?
    ) = action {
        val owner = owner()
        val serverSnapshot = reviewRemote ?: error("Prepare a review first")
        val localSnapshot = reviewLocal ?: error("Required value was null.")
        val reviewedIds = (mutableState.value.review ?: error("Required value was null."))
            .songs.map { it.id }.toSet()
        // At least one song choice or an order choice is required.
        require(choices.isNotEmpty() || orderChoice != null)
        require(choices.keys.all { it in reviewedIds })
        val orderReview = state.value.review?.order
        val resolvedOrder = if (orderChoice == null) null else {
            val value = orderReview ?: error("Required value was null.")
            val merged = when (orderChoice.mode) {
                ReviewMode.MINE -> value.local
                ReviewMode.THEIRS -> value.server
                ReviewMode.MERGE -> orderChoice.merged
            }
            // The merged order must be a permutation of the union of local and server ids. For
            // local [a,b] and server [b,c], [c,a,b] passes, while [a,b] or [a,a,b,c] is rejected.
            require(merged.size == merged.toSet().size &&
                merged.toSet() == (value.local + value.server).toSet()
            ) { "Merged order must include every reviewed song exactly once" }
            merged
        }
        // The server must still be at the generation and revision the review was built from.
        var currentServer = client.snapshot(owner)
        require(
            currentServer["generation"] == serverSnapshot["generation"] &&
                currentServer["revision"] == serverSnapshot["revision"]
        ) { "The server changed; review again" }
        val currentLocal = db.withTransaction {
            readLocalSnapshot(this@PersonalSyncRepository)
        }
        // Any local edit since the review was prepared invalidates the choices.
        require(currentLocal == localSnapshot) { "Local edits changed; review again" }
        val shadow = dao.shadow("https://sync.pitchplay.example", owner, "private", "flight", "active")
        // Unreceipted song or history operations still in flight must all belong to the reviewed choices.
        shadow?.shadowJson?.let { raw ->
            val ids = JsonParser.parseString(raw).asJsonObject.getAsJsonArray("operationIds")
            for (idValue in ids) {
                val id = idValue.asString
                dao.operation(id)?.let { operation ->
                    if (operation.state != "receipted" &&
                        operation.entityType in setOf("song", "history") &&
                        operation.entityId !in choices
                    ) {
                        throw IllegalArgumentException("Retry the unrelated in-flight batch before reviewing these songs")
                    }
                }
            }
        }
        // Resolve each open conflict covered by the review, re-reading the server after every resolution.
        for ((conflictId, conflictValue) in currentServer.getAsJsonObject("conflicts").entrySet().toList()) {
            val conflict = conflictValue.asJsonObject
            if (conflict["status"]?.asString != "open") continue
            val operation = conflict.getAsJsonObject("operation")
            val songId = operation?.get("songId")?.asString
            // Conflicts for songs without a choice stay open, and an order conflict is resolved
            // only when an order choice was given.
            if (songId != null && songId !in choices) continue
            if (songId == null && operation?.get("kind")?.asString == "library.order" && orderChoice == null) continue
            val binding = binding(owner) ?: error("Required value was null.")
            // Each resolution is bound to the revision just re-read, because every accepted
            // resolution advances it.
            val serverBinding = binding.copy(
                generation = currentServer["generation"].asString,
                revision = currentServer["revision"].stringOrNull()
            )
            val envelope = op("conflict.resolve", serverBinding)
            envelope.addProperty("conflictId", conflictId)
            envelope.addProperty("expectedRevision", serverBinding.revision)
            envelope.add("changes", JsonObject())
            // The operation is recorded locally before posting, so the receipt has a row to mark.
            val response = db.withTransaction {
                recordConflictResolution(
                    serverBinding,
                    conflictId,
                    envelope,
                    this@PersonalSyncRepository,
                    owner
                )
            }
            val generation = serverBinding.generation ?: error("Required value was null.")
            val body = client.post(owner, generation, envelope)
            require(body["generation"] == serverSnapshot["generation"]) {
                "Server recovery changed during review"
            }
            val receipt = body.getAsJsonObject("receipt")
            // The receipt must name the operation just recorded, and exactly one row must change.
            require(receipt["id"].asString == response.operationId)
            check(dao.markReceipted(response.operationId, response.payloadDigest, receipt.toString()) == 1)
            currentServer = client.snapshot(owner)
            // The revision must equal the one this post returned. Any other value means another
            // writer got in between.
            require(currentServer["generation"] == serverSnapshot["generation"] &&
                currentServer["revision"] == body["revision"]
            ) { "The server changed while resolving; review again" }
        }
        val normalizedServer = normalize(currentServer)
        db.withTransaction {
            applyReview(
                this@PersonalSyncRepository,
                localSnapshot,
                owner,
                choices,
                currentServer,
                normalizedServer,
                resolvedOrder,
                orderChoice
            )
        }
        // Clearing both snapshots makes a repeat confirmation fail until a new review is prepared.
        reviewRemote = null
        reviewLocal = null
        scheduling?.block(null)
        mutableState.value = mutableState.value.copy(
            message = "Reviewed choices are saved. Sync now sends new changes against the reviewed server state; local media files remain intact.",
            conflictCount = 0,
            needsReview = false,
            review = null
        )
        refreshRows(owner)
    }
}
