/*
 * Keeps the local side of cloud sync in Room: per-binding edit counters, server shadows, stable
 * UUID identities for local rows, and an outbox of operations. A binding is keyed by server
 * origin, account and scope. nextSequence seeds that row and bumps its counter, so each queued
 * operation can carry a rising localEditSequence. Identity methods keep one mapping per local id
 * and per UUID within a kind, deleting stale mappings before inserting. Operations enter through
 * enqueue and then change state through markSending, markState, recoverInterruptedSends and
 * markReceipted.
 */
package com.evrario.pitchplay.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.security.MessageDigest
import java.util.UUID

/** Room access to cloud sync bindings, stable identities, shadows and the local outbox. */
@Dao
abstract class CloudSyncDao {
    @Query("SELECT * FROM cloud_sync_bindings")
    abstract suspend fun bindings(): List<CloudSyncBinding>

    @Query(
        "SELECT * FROM cloud_sync_bindings WHERE serverOrigin = :server AND accountId = :accountId AND scope = :scope",
    )
    abstract suspend fun binding(
        server: String,
        accountId: String,
        scope: String,
    ): CloudSyncBinding?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    protected abstract suspend fun insertBinding(binding: CloudSyncBinding)

    /**
     * The nextSequence < Long.MAX_VALUE guard stops the counter from overflowing; at the maximum,
     * the update matches no row.
     */
    @Query(
        "UPDATE cloud_sync_bindings SET nextSequence = nextSequence + 1 " +
            "WHERE serverOrigin = :server AND accountId = :accountId AND scope = :scope AND nextSequence < 9223372036854775807",
    )
    /**
     * Returns the number of rows changed, which is 1 on success and 0 when the row is missing or
     * already at the maximum.
     */
    protected abstract suspend fun incrementSequence(
        server: String,
        accountId: String,
        scope: String,
    ): Int

    @Transaction
    open suspend fun nextSequence(
        server: String,
        accountId: String,
        scope: String,
    ): Long {
        val seed = CloudSyncBinding(server, accountId, scope)
        // Insert ignores conflicts, so this only creates the binding when it is missing; an
        // existing row and its counter are left untouched.
        insertBinding(seed)
        val updated = incrementSequence(server, accountId, scope)
        // Zero changed rows here means the counter has reached Long.MAX_VALUE, and the transaction
        // fails instead of reusing a sequence.
        check(updated == 1) { "Local edit sequence exhausted" }
        // Rereads the row after the increment, so a stored value of 4 returns 5.
        return checkNotNull(binding(server, accountId, scope)).nextSequence
    }

    @Query(
        "SELECT * FROM cloud_sync_shadows WHERE serverOrigin = :server AND accountId = :accountId AND scope = :scope",
    )
    abstract suspend fun shadows(
        server: String,
        accountId: String,
        scope: String,
    ): List<CloudSyncShadow>

    @Query(
        "SELECT * FROM cloud_sync_shadows WHERE serverOrigin = :server AND accountId = :accountId " +
            "AND scope = :scope AND entityType = :entityType AND entityId = :entityId",
    )
    abstract suspend fun shadow(
        server: String,
        accountId: String,
        scope: String,
        entityType: String,
        entityId: String,
    ): CloudSyncShadow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun putBinding(binding: CloudSyncBinding)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun putShadow(shadow: CloudSyncShadow)

    /**
     * Orders by creation time and then by id, so tags created in the same millisecond still come
     * back in a stable order.
     */
    @Query("SELECT * FROM tags ORDER BY createdAtMs ASC, id ASC")
    abstract suspend fun backupTags(): List<Tag>

    @Query("SELECT * FROM cloud_sync_identities WHERE kind = :kind AND localId = :localId")
    abstract suspend fun identity(
        kind: String,
        localId: Long,
    ): SyncLocalIdentity?

    @Query("SELECT * FROM cloud_sync_identities WHERE kind = :kind AND uuid = :uuid")
    abstract suspend fun identityByUuid(
        kind: String,
        uuid: String,
    ): SyncLocalIdentity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    protected abstract suspend fun insertIdentity(identity: SyncLocalIdentity)

    /**
     * Moves a live marker/tag from its expected old UUID to a new one, unless
     * another live row of the same kind already owns the new UUID.
     */
    @Transaction
    open suspend fun rebindReviewedIdentity(
        kind: String,
        localId: Long,
        expectedOldUuid: String,
        newUuid: String,
    ): Boolean {
        require(kind in setOf("marker", "tag") && localId >= 0)
        // Round-tripping through java.util.UUID accepts only the canonical lowercase hyphenated
        // form; uppercase input fails the require.
        require(UUID.fromString(expectedOldUuid).toString() == expectedOldUuid)
        require(UUID.fromString(newUuid).toString() == newUuid)
        val current = identity(kind, localId)
        // Acts as a compare-and-swap: if the row's mapping is missing or has already moved away
        // from expectedOldUuid, nothing changes.
        if (current?.uuid != expectedOldUuid) return false
        val liveRecords =
            if (kind == "marker") liveMarker(localId) else liveTag(localId)
        // The local marker or tag must still exist; a deleted row keeps its current mapping.
        if (liveRecords != 1) return false
        val preferredOwner = identityByUuid(kind, newUuid)
        // Another local id already holds newUuid. That mapping may be replaced only if its row is
        // no longer live.
        if (preferredOwner != null && preferredOwner.localId != localId) {
            val conflictingLiveRecords =
                if (kind == "marker") liveMarker(preferredOwner.localId)
                else liveTag(preferredOwner.localId)
            if (conflictingLiveRecords != 0) return false
        }
        // Removes both the row's old mapping and any stale owner of newUuid, so the inserted pair
        // is the only mapping for either key.
        removeReviewedMappings(kind, localId, newUuid)
        insertIdentity(SyncLocalIdentity(kind, localId, newUuid))
        return true
    }

    @Query("SELECT COUNT(*) FROM markers WHERE id = :localId")
    protected abstract suspend fun liveMarker(localId: Long): Int

    @Query("SELECT COUNT(*) FROM tags WHERE id = :localId")
    protected abstract suspend fun liveTag(localId: Long): Int

    /**
     * AND binds tighter than OR in SQL, so this reads as (kind and localId) or (kind and uuid).
     */
    @Query("DELETE FROM cloud_sync_identities WHERE kind = :kind AND localId = :localId OR kind = :kind AND uuid = :uuid")
    protected abstract suspend fun removeReviewedMappings(
        kind: String,
        localId: Long,
        uuid: String,
    )

    @Transaction
    open suspend fun ensureIdentity(
        kind: String,
        localId: Long,
    ): SyncLocalIdentity {
        require(kind in setOf("marker", "tag", "installation"))
        require(localId >= 0L)
        // Returns the existing mapping without change; a new random UUID is minted only on the
        // first call for a row.
        identity(kind, localId)?.let { return it }
        val created = SyncLocalIdentity(kind, localId, UUID.randomUUID().toString())
        insertIdentity(created)
        // Rereads the row, so the caller gets exactly what is stored.
        return checkNotNull(identity(kind, localId))
    }

    @Transaction
    open suspend fun putIdentity(identity: SyncLocalIdentity) {
        require(identity.kind in setOf("marker", "tag", "installation") && identity.localId >= 0)
        require(UUID.fromString(identity.uuid).toString() == identity.uuid)
        val existing = identity(identity.kind, identity.localId)
        // An identical mapping passes both checks, so repeating the call is a no-op through the
        // ignoring insert.
        require(existing == null || existing == identity) {
            "Local row already has a different stable identity"
        }
        val owner = identityByUuid(identity.kind, identity.uuid)
        require(owner == null || owner == identity) {
            "Stable identity already maps to another row"
        }
        insertIdentity(identity)
    }

    /** Binds a live marker to a restored UUID unless another live marker owns that UUID. */
    @Transaction
    open suspend fun restoreMarkerIdentity(
        uuid: String,
        localId: Long,
    ): Boolean {
        require(UUID.fromString(uuid).toString() == uuid)
        // Unlike rebindReviewedIdentity, a missing marker throws here rather than returning false.
        require(liveMarker(localId) == 1)
        val owner = identityByUuid("marker", uuid)
        // A UUID held by a deleted marker's mapping may be taken over; a live holder makes the
        // restore fail.
        if (owner != null && owner.localId != localId) {
            if (liveMarker(owner.localId) != 0) return false
        }
        // Clears this marker's previous UUID and any stale holder of the restored UUID before
        // binding the pair.
        removeRestoredMarkerMappings(uuid, localId)
        insertIdentity(SyncLocalIdentity("marker", localId, uuid))
        return true
    }

    @Query("DELETE FROM cloud_sync_identities WHERE kind = 'marker' AND (localId = :localId OR uuid = :uuid)")
    protected abstract suspend fun removeRestoredMarkerMappings(
        uuid: String,
        localId: Long,
    )

    /** Binds a live tag to a restored UUID unless another live tag owns that UUID. */
    @Transaction
    open suspend fun restoreNewTagIdentity(
        uuid: String,
        localId: Long,
    ): Boolean {
        require(UUID.fromString(uuid).toString() == uuid)
        // Same rules as restoreMarkerIdentity, applied to the tags table and the tag kind.
        require(liveTag(localId) == 1)
        val owner = identityByUuid("tag", uuid)
        if (owner != null && owner.localId != localId) {
            if (liveTag(owner.localId) != 0) return false
        }
        removeRestoredTagMappings(uuid, localId)
        insertIdentity(SyncLocalIdentity("tag", localId, uuid))
        return true
    }

    @Query("DELETE FROM cloud_sync_identities WHERE kind = 'tag' AND (localId = :localId OR uuid = :uuid)")
    protected abstract suspend fun removeRestoredTagMappings(
        uuid: String,
        localId: Long,
    )

    /** Validates an operation before queuing it; enqueuing the same intent again is a no-op. */
    @Transaction
    open suspend fun enqueue(operation: CloudSyncOperation) {
        require(UUID.fromString(operation.operationId).toString() == operation.operationId)
        // Only fresh intents are accepted: pending, with no receipt, and with a positive sequence,
        // as returned by nextSequence.
        require(
            operation.state == "pending" &&
                operation.receiptJson == null &&
                operation.localEditSequence > 0L,
        )
        // The digest must be 64 lowercase hex characters; uppercase hex fails this check.
        require(operation.payloadDigest.matches(Regex("[0-9a-f]{64}")))
        // The 1 MiB limit counts UTF-8 bytes and is checked before parsing.
        require(operation.payloadJson.toByteArray(Charsets.UTF_8).size <= 1048576)
        // Gson throws on malformed JSON, so the require below only rejects valid non-object roots
        // such as arrays.
        val payload = JsonParser.parseString(operation.payloadJson)
        require(payload.isJsonObject)
        validatePayload(payload)
        // The stored digest must be the SHA-256 of the exact payload bytes.
        val digest =
            MessageDigest.getInstance("SHA-256")
                .digest(operation.payloadJson.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        require(digest == operation.payloadDigest) { "Outbox payload digest differs from immutable bytes" }
        // The stored row is compared after resetting its state and receipt. A retry of an
        // operation that has already been sent or receipted is therefore a no-op, while a
        // different payload or sequence under the same UUID fails.
        operation(operation.operationId)?.let { existing ->
            require(existing.copy(state = "pending", receiptJson = null) == operation) {
                "Operation UUID already binds different intent"
            }
            return
        }
        insertOperation(operation)
    }

    private fun validatePayload(
        value: JsonElement,
        depth: Int = 0,
    ) {
        // The root object is depth 0, so a payload nested more than 64 levels deep is rejected.
        require(depth <= 64) { "Operation payload is too deeply nested" }
        when {
            value.isJsonObject -> {
                for ((name, child) in value.asJsonObject.entrySet()) {
                    // Keys are normalized before matching, so "Audio_Path" becomes "audiopath" and
                    // is refused. Only key names are checked, not values.
                    require(
                        name.lowercase().replace("_", "") !in
                            setOf(
                                "audiopath",
                                "videopath",
                                "localpath",
                                "filepath",
                                "password",
                                "token",
                                "accesstoken",
                                "refreshtoken",
                                "authorization",
                            ),
                    ) {
                        "Private device data cannot enter a sync operation"
                    }
                    validatePayload(child, depth + 1)
                }
            }
            // Arrays count as a nesting level. Primitives and nulls are accepted as they are.
            value.isJsonArray -> value.asJsonArray.forEach { validatePayload(it, depth + 1) }
        }
    }

    /**
     * enqueue has already returned for existing ids, so an abort here would mean a row appeared
     * within the same transaction.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    protected abstract suspend fun insertOperation(operation: CloudSyncOperation)

    @Query("SELECT * FROM local_outbox WHERE operationId = :operationId")
    abstract suspend fun operation(operationId: String): CloudSyncOperation?

    @Query(
        "SELECT * FROM local_outbox WHERE serverOrigin = :server AND accountId = :accountId " +
            "AND bindingScope = :scope ORDER BY localEditSequence ASC",
    )
    abstract suspend fun operations(
        server: String,
        accountId: String,
        scope: String,
    ): List<CloudSyncOperation>

    /**
     * Picks the pending operation with the lowest sequence, so sends follow edit order. Earlier
     * rows in other states do not block later ones.
     */
    @Query(
        "SELECT * FROM local_outbox WHERE serverOrigin = :server AND accountId = :accountId " +
            "AND bindingScope = :scope AND state = 'pending' ORDER BY localEditSequence ASC LIMIT 1",
    )
    abstract suspend fun nextPending(
        server: String,
        accountId: String,
        scope: String,
    ): CloudSyncOperation?

    @Query(
        "UPDATE local_outbox SET state = :state, attemptCount = attemptCount + 1 " +
            "WHERE operationId = :operationId",
    )
    /**
     * Every state change through this query also increments attemptCount, including changes made
     * through markState.
     */
    protected abstract suspend fun updateState(
        operationId: String,
        state: String,
    ): Int

    /**
     * The state = 'pending' condition lets this act as a claim: it returns 0 if the row was
     * already claimed or moved to another state.
     */
    @Query(
        "UPDATE local_outbox SET state = 'sending', attemptCount = attemptCount + 1 " +
            "WHERE operationId = :operationId AND state = 'pending'",
    )
    abstract suspend fun markSending(operationId: String): Int

    @Transaction
    open suspend fun markState(
        operationId: String,
        state: String,
    ): Int {
        // 'sending' and 'receipted' are left out, so those states are reached only through
        // markSending and markReceipted.
        require(
            state in
                setOf(
                    "pending",
                    "needs_review",
                    "auth_required",
                    "deferred",
                    "draft",
                    "superseded",
                ),
        )
        // Returns 0 when no operation has that id.
        return updateState(operationId, state)
    }

    /**
     * Returns every sending operation of the binding to pending so nextPending can offer it again;
     * attemptCount is not changed.
     */
    @Query(
        "UPDATE local_outbox SET state = 'pending' WHERE serverOrigin = :server " +
            "AND accountId = :accountId AND bindingScope = :scope AND state = 'sending'",
    )
    abstract suspend fun recoverInterruptedSends(
        server: String,
        accountId: String,
        scope: String,
    ): Int

    /**
     * The receipt is stored only if the digest matches the queued payload. Rows that are draft,
     * superseded or already receipted stay as they are, and the call returns 0 for them.
     */
    @Query(
        "UPDATE local_outbox SET state = 'receipted', receiptJson = :receiptJson " +
            "WHERE operationId = :operationId AND payloadDigest = :payloadDigest " +
            "AND state IN ('pending', 'sending', 'needs_review', 'auth_required', 'deferred')",
    )
    abstract suspend fun markReceipted(
        operationId: String,
        payloadDigest: String,
        receiptJson: String,
    ): Int
}
