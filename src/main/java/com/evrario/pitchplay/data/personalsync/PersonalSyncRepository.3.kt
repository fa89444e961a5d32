package com.evrario.pitchplay.data.personalsync

import androidx.room.withTransaction
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PersonalSyncRepository(
    internal val db: PitchPlayDatabase,
    private val client: PersonalSyncClient,
) {
    private var scheduling: PersonalSyncScheduler? = null
    private val state: StateFlow<State>
    /**
     * Serializes removal verification and reference queueing within this repository.
     */
    private val mutex = Mutex()

    // Confirms against the server snapshot that a retained media file is still backed up before it is removed locally.
    suspend fun verifyRetainedMediaForRemoval(
        expectedOwner: String,
        songId: String,
        role: String,
        expectedGeneration: String,
        sha256: String,
        bytes: Long,
    ) {
        mutex.withLock {
            // A role other than "audio" or "video" throws IllegalArgumentException before any
            // remote or database work.
            require(role in setOf("audio", "video"))
            check(
                owner() == expectedOwner &&
                    !state.value.recoveryRequired &&
                    scheduling?.policy?.value?.blockedReason != "recovery"
            ) {
                "Review account recovery before removing downloads"
            }
            // A null scheduler compares as not false, so verification proceeds when no scheduler
            // is set.
            check(scheduling?.networkAllowed() != false) {
                "Server verification is waiting for an allowed connection"
            }
            val expected = PersonalMediaReference(sha256, bytes)
            // The snapshot is fetched before the transaction opens, so the network wait never
            // holds the database transaction open, while the mutex keeps a queue call from running
            // in between.
            val remote = client.snapshot(expectedOwner)
            withContext(Dispatchers.IO) {
                db.withTransaction {
                    verifyRetainedMediaInTransaction(
                        expectedOwner,
                        remote,
                        expectedGeneration,
                        songId,
                        role,
                        expected,
                    )
                }
            }
        }
    }

    suspend fun queueVerifiedMediaReference(
        expectedOwner: String,
        songId: String,
        role: String,
        sha256: String,
        bytes: Long,
        expectedGeneration: String? = null,
    ) {
        // Unlike removal verification, this path makes no recovery or network check.
        mutex.withLock {
            require(role in setOf("audio", "video"))
            val reference = PersonalMediaReference(sha256, bytes)
            withContext(Dispatchers.IO) {
                db.withTransaction {
                    queueVerifiedMediaReferenceInTransaction(
                        expectedOwner,
                        expectedGeneration,
                        songId,
                        role,
                        reference,
                    )
                }
            }
        }
    }
}
