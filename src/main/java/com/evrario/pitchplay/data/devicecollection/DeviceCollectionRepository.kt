/*
 * Tracks, for each signed-in account, which local songs are selected for the shared-device
 * collection, storing every choice as a membership row in the cloud sync shadow table under one
 * fixed server and scope. initialize first marks every existing song as included under a
 * pre-account key, then copies those rows to the first account that signs in. setChoices writes
 * choices in a transaction that checks the owner and the song set. start ties refresh to table
 * invalidations and owner changes, and refresh publishes a State built only from rows whose song
 * still exists.
 */
package com.evrario.pitchplay.data.devicecollection

import androidx.room.InvalidationTracker
import androidx.room.withTransaction
import com.evrario.pitchplay.data.db.CloudSyncShadow
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Keeps each account's shared-device song membership independent. */
class DeviceCollectionRepository(
    private val db: PitchPlayDatabase,
    private val owner: () -> String?,
) {
    data class State(
        val owner: String? = null,
        val selected: Set<String> = emptySet(),
        val ready: Boolean = false,
    )

    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()
    private var started = false

    fun start(scope: CoroutineScope, ownerChanges: Flow<*>) {
        // A second call returns here, so no second observer or collector is added.
        if (started) return
        started = true
        db.invalidationTracker.addObserver(object : InvalidationTracker.Observer("songs", "cloud_sync_shadows") {
            override fun onInvalidated(tables: Set<String>) { scope.launch { refresh() } }
        })
        scope.launch { ownerChanges.collect { refresh() } }
    }

    suspend fun initialize() {
        db.withTransaction {
            // Seeding runs once per device: songs already present become included, and the
            // initialized marker stops later calls from seeding again.
            if (db.cloudSyncDao().shadow(SERVER, LOCAL, SCOPE, "config", "initialized") == null) {
                db.songDao().getAll().forEach { song ->
                    db.cloudSyncDao().putShadow(row(LOCAL, "membership", song.id, "true"))
                }
                db.cloudSyncDao().putShadow(row(LOCAL, "config", "initialized", "true"))
            }

            val account = key()
            if (account == LOCAL) return@withTransaction
            // An account's own initialized marker ends every later call early, so each account is
            // set up at most once.
            if (db.cloudSyncDao().shadow(SERVER, account, SCOPE, "config", "initialized") != null) return@withTransaction
            // The first account to sign in inherits the memberships made before any account existed.
            if (db.cloudSyncDao().shadow(SERVER, LOCAL, SCOPE, "config", "first-owner") == null) {
                // Copies all local membership rows, "false" ones included, under the account id;
                // the first-owner marker keeps any later account from inheriting them.
                db.cloudSyncDao().shadows(SERVER, LOCAL, SCOPE)
                    .filter { it.entityType == "membership" }
                    .forEach { db.cloudSyncDao().putShadow(it.copy(accountId = account)) }
                db.cloudSyncDao().putShadow(row(LOCAL, "config", "first-owner", account))
            }
            db.cloudSyncDao().putShadow(row(account, "config", "initialized", "true"))
        }
    }

    suspend fun localSongCreated(id: String) {
        // The new song is included for the signed-in account, or for the pre-account key when no
        // one is signed in.
        initialize()
        db.cloudSyncDao().putShadow(row(key(), "membership", id, "true"))
    }

    /**
     * By default the expected owner is the one in the last published state, so a selection made
     * from that state fails if the account has changed since.
     */
    suspend fun select(ids: Set<String>, selected: Boolean, expectedOwner: String? = state.value.owner) =
        setChoices(ids.associateWith { selected }, expectedOwner)

    suspend fun setChoices(choices: Map<String, Boolean>, expectedOwner: String?) {
        db.withTransaction {
            // Both checks throw inside the transaction, so nothing is written; for example,
            // choices {a: true, b: false} where b was deleted fails the require and leaves a
            // unchanged.
            check(owner() == expectedOwner) { "Account changed; review this device's selection again" }
            initialize()
            val currentIds = db.songDao().getAll().map { it.id }.toSet()
            require(choices.keys.all(currentIds::contains)) { "The library changed; review the selection again" }
            choices.forEach { (id, included) ->
                db.cloudSyncDao().putShadow(row(key(), "membership", id, included.toString()))
            }
        }
        refresh()
    }

    /** Rebuilds an observable snapshot generated from the current song rows. */
    suspend fun refresh() {
        val next = db.withTransaction {
            initialize()
            // The owner is read once, so the selection and its label come from the same account.
            val owner = owner()
            val account = owner ?: LOCAL
            val songIds = db.songDao().getAll().map { it.id }.toSet()
            State(
                owner = owner,
                selected = db.cloudSyncDao().shadows(SERVER, account, SCOPE)
                    .filter { it.entityType == "membership" && it.shadowJson == "true" && it.entityId in songIds }
                    .map { it.entityId }.toSet(),
                ready = true,
            )
        }
        // If the account changed while the snapshot was built, it is discarded, so the state never
        // pairs one account's selection with another's owner.
        if (next.owner == owner()) mutableState.value = next
    }

    private fun key(): String = owner() ?: LOCAL
    private fun row(account: String, type: String, id: String, value: String) = CloudSyncShadow(SERVER, account, SCOPE, type, id, value)

    companion object {
        private const val LOCAL = "local-before-account"
        private const val SERVER = "device-local://collection"
        private const val SCOPE = "device-collection"
    }
}
