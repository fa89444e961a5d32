/*
 * Holds the group catalog screen's state and runs its actions against the sync service. Each
 * public action goes through action, which takes the shared mutex, switches to the IO dispatcher,
 * sets busy and turns exceptions into the user message; loadGroups and load then refresh state
 * from the server. Proposals, reviews and withdrawals are first stored as a Preview built against
 * the private library's generation. confirmPreview writes them to the per-group outbox, from which
 * send posts them in order and records receipts. Adoptions instead go to the private sync through
 * PersonalSyncRepository.
 */
package com.evrario.pitchplay.data.groupcatalog

import android.content.Context
import androidx.room.withTransaction
import com.evrario.pitchplay.data.cloud.CloudAccountRepository
import com.evrario.pitchplay.data.cloud.CloudHttpException
import com.evrario.pitchplay.data.db.CloudSyncOperation
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import com.evrario.pitchplay.data.db.Song
import com.evrario.pitchplay.data.personalsync.MetadataNetworkWaiting
import com.evrario.pitchplay.data.personalsync.PersonalSyncCapture
import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Group catalogs: groups, membership, proposals, curator review and adoption into the private
 * library. Contributions, reviews and withdrawals are previewed, then confirmed into the outbox and
 * sent from there, so a failed send is retried without losing the confirmed action.
 */
class GroupCatalogRepository(
    context: Context,
    private val db: PitchPlayDatabase,
    private val accountRepository: CloudAccountRepository,
    private val personalSyncRepository: PersonalSyncRepository,
) {
    /**
     * curator holds the curator's user id, which isCurator compares with the bound account.
     */
    data class Group(val id: String, val name: String, val curator: String)

    /** A marker of the selected song: local values (null position = deleted here) and the catalog's JSON. */
    data class Marker(
        val uuid: String,
        val label: String?,
        val positionMs: Long?,
        val isNew: Boolean,
        val catalog: String?,
    )

    /** A reviewed action waiting for confirmation; body is the exact JSON that will be queued. */
    data class Preview(
        val owner: String,
        val group: String,
        val action: String,
        val generation: String,
        val body: String,
    )

    /**
     * The single snapshot the UI reads; each change replaces it with a copy.
     */
    data class State(
        val busy: Boolean = false,
        val message: String = "Group catalogs share songs with the members of a group.",
        val groups: List<Group> = emptyList(),
        val active: String? = null,
        val joinRequests: List<JsonElement> = emptyList(),
        val catalog: JsonObject = JsonObject(),
        val proposals: JsonObject = JsonObject(),
        val preview: Preview? = null,
        val ancestry: Map<String, JsonElement> = emptyMap(),
        val adoption: Map<String, Map<String, String>> = emptyMap(),
        val appliedChanges: Map<String, Set<String>> = emptyMap(),
        val markers: List<Marker> = emptyList(),
    )

    /**
     * SUCCESS means the queue was sent, RETRY asks the worker to run again, and STOPPED ends the run
     * without a retry.
     */
    enum class BackgroundResult { SUCCESS, RETRY, STOPPED }

    internal val client = GroupCatalogClient(accountRepository)
    /**
     * One mutex serializes user actions and background sends, so two senders never work the queue
     * at once.
     */
    private val mutex = Mutex()
    /** Why the server refused the last action that send() parked for review. */
    private var refusal: String? = null
    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()
    /**
     * A Room flow over every local song that emits again when the songs table changes.
     */
    val localSongs: Flow<List<Song>> = db.songDao().observeAll()

    init {
        // Group requests wait for the same connections as the private metadata sync.
        client.networkGuard = personalSyncRepository::requireMetadataNetwork
    }

    internal val dao get() = db.cloudSyncDao()

    /**
     * Throws IllegalStateException with the sign-in text when no account is bound; action shows
     * that text as the message.
     */
    internal fun owner() = accountRepository.state.value.boundUserId
        ?: error("Sign in before using group catalogs")

    /**
     * Example: group id abc gives scope group:abc, the prefix that send and queued filter on.
     */
    internal fun scope(groupId: String) = "group:$groupId"

    /** Generation of the private library; group actions are built against it. */
    internal suspend fun generation(): String =
        checkNotNull(dao.binding(PersonalSyncCapture.SERVER, owner(), PersonalSyncCapture.SCOPE)?.generation) {
            "Review private library enrollment first"
        }

    /**
     * Captures owner, open group and generation now, so confirmPreview can detect an account
     * switch and load can drop a preview from another group.
     */
    internal suspend fun savePreview(action: String, body: JsonObject) {
        val group = checkNotNull(state.value.active) { "Open a group first" }
        mutableState.value = state.value.copy(preview = Preview(owner(), group, action, generation(), body.toString()))
    }

    fun isCurator(): Boolean {
        // false when no group is open or the open id is no longer listed.
        val group = state.value.groups.firstOrNull { it.id == state.value.active } ?: return false
        return group.curator == accountRepository.state.value.boundUserId
    }

    fun isOwnProposal(proposal: JsonObject): Boolean =
        proposal.get("owner")?.asString == accountRepository.state.value.boundUserId

    suspend fun refreshGroups() = action {
        loadGroups(owner())
        "Groups refreshed."
    }

    suspend fun selectGroup(groupId: String) = action {
        load(owner(), groupId)
        null
    }

    suspend fun createGroup(slug: String, name: String) = action {
        val owner = owner()
        // Creates the group, then reloads the list so the new group appears.
        client.groups(owner, body { addProperty("slug", slug); addProperty("name", name) })
        loadGroups(owner)
        "Group created. You are its curator."
    }

    suspend fun requestJoin(slug: String) = action {
        val owner = owner()
        client.joinRequests(owner, body = body { addProperty("slug", slug) })
        loadGroups(owner)
        "Join request sent. The curator decides."
    }

    suspend fun decideJoin(requestId: String, accept: Boolean) = action {
        val owner = owner()
        val group = activeGroup()
        client.group(owner, group, "join-requests", body = body {
            addProperty("requestId", requestId)
            addProperty("accept", accept)
        })
        load(owner, group)
        if (accept) "Join request approved." else "Join request declined."
    }

    suspend fun setMember(memberId: String, active: Boolean) = action {
        val owner = owner()
        val group = activeGroup()
        client.member(owner, group, memberId, active)
        load(owner, group)
        if (active) "Member added." else "Member removed."
    }

    suspend fun transferCurator(memberId: String) = action {
        val owner = owner()
        val group = activeGroup()
        client.group(owner, group, "curator", body = body { addProperty("userId", GroupCatalogClient.uuid(memberId)) })
        // Both the list and the open group are reloaded, because the curator field comes with the
        // group list.
        loadGroups(owner)
        load(owner, group)
        "Curator role transferred."
    }

    /**
     * Offers the checked fields, an optional lyric excerpt (code point offsets into the catalog
     * lyrics) and the chosen marker fields of a local song, as synced to the private library.
     */
    suspend fun previewContribution(
        songId: String,
        fields: Set<String>,
        patch: Triple<Int, Int, String>?,
        markers: Map<String, Set<String>>,
    ) = action {
        val local = checkNotNull(localSong(songId)) { "Song not found" }
        val catalogSong = catalogSong(songId)
        // Each checked field pairs the catalog value, null when the catalog lacks the song, with
        // the local one, JSON null when the local copy lacks the field.
        val changes = fields.map { Contribution.field(it, catalogSong?.get(it), local[it] ?: JsonNull.INSTANCE) }.toMutableList()
        // A lyric patch needs catalog lyrics to anchor to; without them the preview fails with
        // that message.
        patch?.let { (start, end, replacement) ->
            val lyrics = checkNotNull(catalogSong?.get("lyrics")?.takeUnless { it.isJsonNull }?.asString) {
                "The catalog has no lyrics for this song"
            }
            changes += Contribution.lyricSpan(lyrics, start, end, replacement)
        }
        val localMarkers = local.getAsJsonObject("markers")
        // Each selected marker carries its local position and label, null when the marker is
        // absent locally, and the catalog's copy for comparison.
        markers.forEach { (uuid, selected) ->
            val marker = localMarkers.getAsJsonObject(uuid)
            changes += Contribution.marker(
                uuid,
                catalogSong?.getAsJsonObject("markers")?.getAsJsonObject(uuid),
                marker?.get("positionMs")?.asLong,
                marker?.get("label")?.asString,
                selected,
            )
        }
        // The proposal is built against the catalog revision the screen last loaded.
        savePreview("proposals", Contribution.proposal(songId, state.value.catalog["revision"], changes))
        "Review the offered changes, then confirm."
    }

    suspend fun previewReview(proposalId: String, accept: Set<String>, decline: Set<String>, reason: String) = action {
        // Needs at least one decision and no change both accepted and declined; a failing require
        // becomes the action's message.
        require((accept + decline).isNotEmpty() && (accept intersect decline).isEmpty())
        savePreview("review", body {
            addProperty("proposalId", proposalId)
            // Sorted ids make the previewed body the same for the same choices.
            add("accept", JsonArray().also { array -> accept.sorted().forEach(array::add) })
            add("decline", JsonArray().also { array -> decline.sorted().forEach(array::add) })
            addProperty("reason", reason)
        })
        "Review the decisions, then confirm."
    }

    suspend fun previewWithdrawal(proposalId: String, reason: String) = action {
        savePreview("withdraw", body {
            addProperty("proposalId", proposalId)
            addProperty("reason", reason)
        })
        "Review the withdrawal, then confirm."
    }

    suspend fun previewAdoption(songId: String, decisions: Map<String, String>) = action {
        previewAdoptionBlock(decisions, songId)
        "Review the adoption, then confirm."
    }

    /**
     * An adoption goes to the private library as a catalog.adopt operation; any other action is
     * queued for the group and sent at once, or later by the background queue.
     */
    suspend fun confirmPreview() = action {
        // Parses the exact body the user reviewed, so what is queued matches the preview.
        val preview = checkNotNull(state.value.preview) { "Nothing to confirm" }
        // Example: a preview made as account A, then a sign-in as B; owner() is now B and
        // confirmation is refused.
        check(preview.owner == owner()) { "The signed-in account changed; preview again" }
        val body = JsonParser.parseString(preview.body).asJsonObject
        if (preview.action == "adopt") {
            // The adoption runs in one Room transaction, so its database writes commit together or
            // not at all.
            db.withTransaction {
                personalSyncRepository.catalogAdoptionSong(preview.owner, preview.generation, body, body["songId"]?.asString)
            }
            mutableState.value = state.value.copy(preview = null)
            "Adoption queued for private sync."
        } else {
            confirmPreviewBlock(body["id"]?.asString, preview)
            // The preview is cleared before sending, so a failed send leaves the confirmed action
            // in the queue rather than on screen.
            mutableState.value = state.value.copy(preview = null)
            sendNow(preview.owner)
        }
    }

    /**
     * Sends again whatever is queued, for example after a deferred or stopped run.
     */
    suspend fun retryQueued() = action { sendNow(owner()) }

    /** Sends the confirmed group actions of the signed-in account from the background worker. */
    suspend fun sendInBackground(guard: () -> Unit): BackgroundResult = mutex.withLock {
        // No bound account, or a status other than signed in or offline, stops the worker without
        // a retry.
        val owner = accountRepository.state.value.boundUserId ?: return BackgroundResult.STOPPED
        if (accountRepository.state.value.status !in
            setOf(CloudAccountRepository.Status.SIGNED_IN, CloudAccountRepository.Status.OFFLINE)
        ) return BackgroundResult.STOPPED
        withContext(Dispatchers.IO) { send(owner, guard) }
    }

    /** Queued group operations of the signed-in account. */
    internal suspend fun queued(): List<CloudSyncOperation> {
        // Gathers the operations of every group scope of the bound account, group by group.
        val owner = accountRepository.state.value.boundUserId ?: return emptyList()
        return dao.bindings()
            .filter { it.server == PersonalSyncCapture.SERVER && it.accountId == owner && it.scope.startsWith("group:") }
            .flatMap { dao.operations(it.server, owner, it.scope) }
    }

    suspend fun loadMarkers(songId: String) {
        val local = localSong(songId)?.getAsJsonObject("markers") ?: JsonObject()
        val catalog = catalogSong(songId)?.getAsJsonObject("markers") ?: JsonObject()
        // A catalog marker without positionMs or label counts as not yet in the catalog.
        fun JsonObject.empty() = !has("positionMs") && !has("label")
        // Local markers come first, then catalog markers missing locally and not marked deleted,
        // which get null local values.
        val markers = local.entrySet().map { (uuid, value) ->
            val marker = value.asJsonObject
            val remote = catalog.getAsJsonObject(uuid)
            // isNew is true when the catalog has no such marker or only an empty one.
            Marker(uuid, marker["label"]?.asString, marker["positionMs"]?.asLong, remote?.empty() != false, remote?.toString())
        } + catalog.entrySet()
            .filter { (uuid, value) -> !local.has(uuid) && value.asJsonObject["deleted"]?.asBoolean != true }
            .map { (uuid, value) -> Marker(uuid, null, null, false, value.toString()) }
        mutableState.value = state.value.copy(markers = markers)
    }

    /**
     * Sends every confirmed operation of each group in queue order. A 401 stops the queue, a
     * temporary failure defers it for a retry, and any other refusal parks only that operation.
     */
    private suspend fun send(owner: String, guard: () -> Unit = {}): BackgroundResult {
        // Cleared per run so that sendNow reports only this run's refusal.
        refusal = null
        try {
            for (binding in dao.bindings().filter {
                it.server == PersonalSyncCapture.SERVER && it.accountId == owner && it.scope.startsWith("group:")
            }) {
                // Only one sender runs at a time (the lock), so a "sending" row was interrupted.
                dao.recoverInterruptedSends(binding.server, owner, binding.scope)
                for (operation in dao.operations(binding.server, owner, binding.scope)) {
                    // Operations that GroupQueuePolicy does not count as confirmed are skipped and
                    // stay queued.
                    if (!GroupQueuePolicy.confirmed(operation.state)) continue
                    // guard runs before each send; anything it throws other than cancellation ends
                    // the run as STOPPED before the row is claimed.
                    guard()
                    // Any other confirmed state is reset to pending before the claim.
                    if (operation.state != "pending") dao.markState(operation.operationId, "pending")
                    // A count other than 1 means the row was not claimed, so it is left for a
                    // later pass.
                    if (dao.markSending(operation.operationId) != 1) continue
                    val result = try {
                        // Scope and entity type lose their prefixes to form the group id and
                        // endpoint; for example, an entity type group_review becomes review.
                        client.group(
                            owner,
                            binding.scope.removePrefix("group:"),
                            operation.entityType.removePrefix("group_"),
                            operation.generation,
                            JsonParser.parseString(operation.payloadJson).asJsonObject,
                        )
                    } catch (error: CloudHttpException) {
                        // 401 marks the row auth_required and stops the whole queue; other HTTP
                        // errors defer it and ask for a retry. Later operations wait for the next
                        // run either way.
                        dao.markState(operation.operationId, if (error.status == 401) "auth_required" else "deferred")
                        return if (error.status == 401) BackgroundResult.STOPPED else BackgroundResult.RETRY
                    } catch (error: GroupCatalogException) {
                        // Rate limiting and server errors are treated as temporary; other refusals
                        // park only this operation as needs_review and the loop moves on.
                        if (error.status == 429 || error.status >= 500) {
                            dao.markState(operation.operationId, "deferred")
                            return BackgroundResult.RETRY
                        }
                        dao.markState(operation.operationId, "needs_review")
                        refusal = error.message
                        continue
                    } catch (error: IOException) {
                        dao.markState(operation.operationId, "deferred")
                        return BackgroundResult.RETRY
                    } catch (error: MetadataNetworkWaiting) {
                        // Waiting for an allowed network returns the row to pending and stops
                        // without a retry.
                        dao.markState(operation.operationId, "pending")
                        return BackgroundResult.STOPPED
                    }
                    // The receipt field is stored when present, otherwise the whole reply,
                    // together with the payload digest.
                    dao.markReceipted(operation.operationId, operation.payloadDigest, (result["receipt"] ?: result).toString())
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Left as "sending"; the next run returns it to the queue.
            return BackgroundResult.STOPPED
        }
        return BackgroundResult.SUCCESS
    }

    /** Sends the queue in the foreground, then shows the open group as the server now has it. */
    private suspend fun sendNow(owner: String): String {
        val result = send(owner)
        // Reloads the open group only after SUCCESS; a RETRY or STOPPED run leaves the shown
        // catalog as it was.
        if (result == BackgroundResult.SUCCESS) state.value.active?.let { load(owner, it) }
        return when (result) {
            // SUCCESS can still carry a refusal, because a parked operation does not stop the
            // rest.
            BackgroundResult.SUCCESS -> refusal ?: "Group actions sent."
            BackgroundResult.RETRY -> "Group actions are queued and will be retried."
            BackgroundResult.STOPPED -> "Group actions are queued until you sign in or an allowed connection is available."
        }
    }

    private suspend fun loadGroups(owner: String) {
        val groups = client.groups(owner).getAsJsonArray("groups").map {
            val group = it.asJsonObject
            Group(group["id"].asString, group["name"].asString, group["curator"].asString)
        }
        val requests = client.joinRequests(owner).getAsJsonArray("requests").toList()
        mutableState.value = state.value.copy(
            groups = groups,
            joinRequests = requests,
            active = state.value.active?.takeIf { active -> groups.any { it.id == active } },
        )
    }

    /** Opens a group: its catalog with this account's adoption record, proposals and join requests. */
    private suspend fun load(owner: String, group: String) {
        // Three requests in sequence; if any throws, state keeps all its old values.
        val catalog = client.group(owner, group, "catalog")
        val proposals = client.group(owner, group, "proposals")
        val requests = client.group(owner, group, "join-requests").getAsJsonArray("requests").toList()
        // Example: adoption {s1: {title: used, artist: x}} gives appliedChanges {s1: [title]}.
        val adoption = catalog.getAsJsonObject("adoption")?.entrySet().orEmpty().associate { (songId, decisions) ->
            songId to decisions.asJsonObject.entrySet().associate { (change, decision) -> change to decision.asString }
        }
        // A preview or markers from another group are dropped when switching groups.
        mutableState.value = state.value.copy(
            active = group,
            catalog = catalog,
            proposals = proposals,
            joinRequests = requests,
            ancestry = catalog.getAsJsonObject("ancestry")?.entrySet().orEmpty().associate { it.key to it.value },
            adoption = adoption,
            appliedChanges = adoption.mapValues { (_, decisions) -> decisions.filterValues { it == "used" }.keys },
            preview = state.value.preview?.takeIf { it.group == group },
            markers = if (state.value.active == group) state.value.markers else emptyList(),
        )
    }

    private fun activeGroup() = checkNotNull(state.value.active) { "Open a group first" }

    private fun catalogSong(songId: String) =
        state.value.catalog.getAsJsonObject("songs")?.getAsJsonObject(songId)

    /**
     * Takes the song from a capture image of the local database; null when the song is not in it.
     */
    private suspend fun localSong(songId: String): JsonObject? =
        PersonalSyncCapture(db).image(setOf(songId)).getAsJsonObject("songs").getAsJsonObject(songId)

    /** Every posted body carries a fresh id, so the server answers a resend with its first reply. */
    private fun body(fill: JsonObject.() -> Unit) =
        JsonObject().apply { addProperty("id", UUID.randomUUID().toString()) }.apply(fill)

    /** Runs one user action under the lock, keeping busy and the message up to date. */
    private suspend fun action(block: suspend () -> String?) = mutex.withLock {
        // busy is set inside the lock, so it turns on only when this action actually starts.
        mutableState.value = state.value.copy(busy = true)
        try {
            val message = try {
                withContext(Dispatchers.IO) { block() }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine ends; every other failure becomes the
                // message and the action returns normally.
                throw error
            } catch (error: CloudHttpException) {
                "Sign in again. Queued group actions are kept."
            } catch (error: MetadataNetworkWaiting) {
                error.message
            } catch (error: IOException) {
                "Cannot reach the sync service. Confirmed group actions stay queued."
            } catch (error: Exception) {
                error.message ?: "The group action failed."
            }
            // A null result keeps the previous message.
            message?.let { mutableState.value = state.value.copy(message = it) }
        } finally {
            // Clears busy on every path, cancellation included.
            mutableState.value = state.value.copy(busy = false)
        }
    }
}
