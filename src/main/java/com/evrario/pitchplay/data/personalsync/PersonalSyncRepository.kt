package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonObject
import com.evrario.pitchplay.data.cloud.CloudAccountRepository
import com.evrario.pitchplay.data.db.CloudSyncShadow
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

class PersonalSyncRepository(
    private val db: PitchPlayDatabase,
    private val accounts: CloudAccountRepository,
    private val client: PersonalSyncClient = PersonalSyncClient(accounts),
) {
    private val capture = PersonalSyncCapture(db)
    var scheduling: PersonalSyncScheduler? = null
        internal set
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()
    private var previewOwner: String? = null
    private var previewLocal: JsonObject? = null
    private var previewRemote: JsonObject? = null
    private var promotionPreview: JsonObject? = null
    private var historyLocal: JsonObject? = null
    private var reviewLocal: JsonObject? = null
    private var reviewRemote: JsonObject? = null
    private var restoreLocal: JsonObject? = null
    private var restoreRecord: CloudSyncShadow? = null

    init {
        // Client requests throw MetadataNetworkWaiting whenever the scheduler disallows network
        // use.
        client.networkGuard = ::requireMetadataNetwork
    }

    private val dao get() = db.cloudSyncDao()
    private fun owner() = accounts.state.value.boundUserId
        ?: error("Sign in before configuring private sync")

    private suspend fun binding(owner: String) = dao.binding("https://sync.pitchplay.example", owner, "private")

    internal fun requireMetadataNetwork() {
        val scheduling = scheduling
        // With no scheduler attached, network use is always allowed.
        if (scheduling != null && !scheduling.networkAllowed()) throw MetadataNetworkWaiting()
    }

    internal fun accountStatus() = accounts.state.value.status

    internal suspend fun hasEnrollment(): Boolean {
        // Signed out yields false here instead of the error owner() throws.
        val owner = accounts.state.value.boundUserId ?: return false
        return dao.shadows("https://sync.pitchplay.example", owner, "private")
            .any { it.entityType == "song" && it.syncEnabled }
    }

    // Songs in conflict or awaiting review don't count as work the background sync may do on its own.
    internal suspend fun hasAutomaticWork(): Boolean {
        val owner = accounts.state.value.boundUserId ?: return false
        val shadows = dao.shadows("https://sync.pitchplay.example", owner, "private")
        val enabled = shadows.filter { it.entityType == "song" && it.syncEnabled }.map { it.entityId }.toSet()
        val operations = dao.operations("https://sync.pitchplay.example", owner, "private")
        val retained = shadows
            .filter { it.entityType in setOf("local_conflict", "server_conflict") && it.shadowJson != null }
            .map { it.entityId }
            .toSet()
        // Blocked IDs combine retained conflict entries with song or history operations waiting
        // for review.
        val blocked = retained + operations
            .filter { it.state == "needs_review" && it.entityType in setOf("song", "history") }
            .map { it.entityId }
        // While an order conflict holds data, the pending library order operation stays out of
        // automatic work.
        val orderReview = shadows.any { it.entityType == "order_conflict" && it.shadowJson != null }
        // Song and history operations count only for enabled, unblocked songs, while other entity
        // types count whatever the song state. With enabled {a, b} and b blocked, a pending song
        // operation on b is ignored but one on a counts.
        return enabled.isNotEmpty() && operations
            .any { operation ->
                operation.state in setOf("draft", "pending", "sending") &&
                    !(orderReview && operation.entityType == "library" && operation.entityId == "order") &&
                    !(operation.entityType in setOf("song", "history") && operation.entityId !in (enabled - blocked))
            }
    }

}
