/*
 * Coordinates private metadata sync between the local Room database and the signed-in account's
 * server library, covering enrollment, legacy promotion, sync, conflict review, history undo,
 * archive restore and media checks. Public entry points take one Mutex, mostly through action,
 * which also keeps the busy flag and status message of the exposed StateFlow current. Data moves
 * as JSON: capture.image() snapshots the local library, the client returns server snapshots,
 * normalize reshapes them, freeze turns draft operations into a queued "flight", sync posts that
 * flight, and applySnapshot merges the latest snapshot back through writeSong. Each review flow
 * stores the images it showed in private fields, and its confirm step refuses to continue when the
 * server or local image has changed since. Persistent sync state lives in CloudSyncShadow rows
 * keyed by server, account, scope, entity type and entity id, plus the binding's generation and
 * revision.
 */
package com.evrario.pitchplay.data.personalsync

import androidx.room.withTransaction
import com.evrario.pitchplay.data.cloud.CloudAccountRepository
import com.evrario.pitchplay.data.cloud.CloudHttpException
import com.evrario.pitchplay.data.db.CloudSyncBinding
import com.evrario.pitchplay.data.db.CloudSyncOperation
import com.evrario.pitchplay.data.db.CloudSyncShadow
import com.evrario.pitchplay.data.db.JumpPoint
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import com.evrario.pitchplay.data.db.Song
import com.evrario.pitchplay.data.db.SongTag
import com.evrario.pitchplay.data.db.SyncLocalIdentity
import com.evrario.pitchplay.data.db.Tag
import com.evrario.pitchplay.data.prefs.AppPreferences
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The client defaults to one built from the same account repository, so both see the same
 * signed-in user.
 */
class PersonalSyncRepository(
    private val db: PitchPlayDatabase,
    private val accounts: CloudAccountRepository,
    private val client: PersonalSyncClient = PersonalSyncClient(accounts),
) {
    /**
     * Every local library image and playback record used here comes from this capture object over
     * the same database.
     */
    internal val capture = PersonalSyncCapture(db)
    /**
     * Only code in this module can set the scheduler. While it is null, each network-policy check
     * written as `?.networkAllowed() != false` passes, and each `?.block(...)` call does nothing.
     */
    var scheduling: PersonalSyncScheduler? = null
        internal set
    /**
     * Kotlin's Mutex is not reentrant. Code already running under it, such as an action block,
     * must call the private bodies and never another public entry point that locks again, or it
     * will wait forever.
     */
    private val mutex = Mutex()
    /**
     * The single source of UI state. Every update copies the current value, so fields a step
     * doesn't touch keep what earlier steps set.
     */
    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()
    /**
     * prepareEnrollment fills these. confirmEnrollment requires the same owner and compares the
     * stored images with fresh ones before it writes anything.
     */
    private var previewOwner: String? = null
    private var previewLocal: JsonObject? = null
    private var previewRemote: JsonObject? = null
    /**
     * Set only when the account needs promotion and its promotion preview has no songs or
     * conflicts. Its presence makes confirmEnrollment promote the account before enrolling songs.
     */
    private var promotionPreview: JsonObject? = null
    /**
     * The local image shown in the undo preview. confirmHistoryUndo requires the current image to
     * equal it, so clearing it forces a new preview.
     */
    private var historyLocal: JsonObject? = null
    /**
     * The snapshots behind the review on screen. confirmReview requires both the server generation
     * and revision and the local image to be unchanged before it applies any choice.
     */
    private var reviewLocal: JsonObject? = null
    private var reviewRemote: JsonObject? = null
    /**
     * The local image and archive row shown for restore. confirmRestoreActivation requires the
     * archive row to be unchanged, and applyConfirm requires the local image to be unchanged.
     */
    private var restoreLocal: JsonObject? = null
    private var restoreRecord: CloudSyncShadow? = null

    init {
        // Installs requireMetadataNetwork as the client's networkGuard. The guard throws
        // MetadataNetworkWaiting whenever a scheduler exists and reports the network as not
        // allowed.
        client.networkGuard = ::requireMetadataNetwork
    }

    /**
     * A getter, so each use asks the database for its sync DAO.
     */
    private val dao get() = db.cloudSyncDao()
    /**
     * Throws IllegalStateException when no user is bound. Inside action the generic Exception
     * handler shows this message as the status text.
     */
    private fun owner() = accounts.state.value.boundUserId
        ?: error("Sign in before configuring private sync")

    /**
     * Returns the private-scope binding for the owner, or null when the owner was never enrolled.
     * Callers treat null as "review enrollment first".
     */
    private suspend fun binding(owner: String) = dao.binding("https://sync.pitchplay.example", owner, "private")

    internal fun requireMetadataNetwork() {
        val scheduling = scheduling
        // Without a scheduler this never throws, so manual and test calls are not held back by
        // network policy.
        if (scheduling != null && !scheduling.networkAllowed()) throw MetadataNetworkWaiting()
    }

    internal fun accountStatus() = accounts.state.value.status

    /**
     * Enrollment means at least one song shadow has sync enabled. A user with only paused songs,
     * or no bound user at all, counts as not enrolled.
     */
    internal suspend fun hasEnrollment(): Boolean {
        val owner = accounts.state.value.boundUserId ?: return false
        return dao.shadows("https://sync.pitchplay.example", owner, "private")
            .any { it.entityType == "song" && it.syncEnabled }
    }

    // Songs in conflict or awaiting review don't count as work the background sync may do on its own.
    internal suspend fun hasAutomaticWork(): Boolean {
        val owner = accounts.state.value.boundUserId ?: return false
        val shadows = dao.shadows("https://sync.pitchplay.example", owner, "private")
        // Ids of songs whose sync is enabled. Only these can make song or history operations count
        // as automatic work.
        val enabled = shadows.filter { it.entityType == "song" && it.syncEnabled }.map { it.entityId }.toSet()
        val operations = dao.operations("https://sync.pitchplay.example", owner, "private")
        // Songs whose conflict shadow still holds JSON are held back until review, whether the
        // conflict was found locally or reported by the server.
        val retained = shadows
            .filter { it.entityType in setOf("local_conflict", "server_conflict") && it.shadowJson != null }
            .map { it.entityId }
            .toSet()
        // Songs with a song or history operation in needs_review are blocked as well. Example:
        // enabled {A, B}, B has an open local_conflict, so only A's operations qualify.
        val blocked = retained + operations
            .filter { it.state == "needs_review" && it.entityType in setOf("song", "history") }
            .map { it.entityId }
        // While an order conflict shadow holds JSON, the library order operation is excluded, but
        // tag operations still count.
        val orderReview = shadows.any { it.entityType == "order_conflict" && it.shadowJson != null }
        // True only when something is enrolled and at least one draft, pending or sending
        // operation is allowed to go. Example: A enabled with a pending patch gives true; if the
        // only pending patch belongs to a blocked song B, the result is false.
        return enabled.isNotEmpty() && operations
            .any { operation ->
                operation.state in setOf("draft", "pending", "sending") &&
                    !(orderReview && operation.entityType == "library" && operation.entityId == "order") &&
                    !(operation.entityType in setOf("song", "history") && operation.entityId !in (enabled - blocked))
            }
    }

    /**
     * pending is true when any operation for this entity id is in a state other than receipted or
     * superseded.
     */
    data class SongState(val id: String, val title: String, val enabled: Boolean, val pending: Boolean)

    /**
     * The defaults describe the state before anything is loaded: not busy, sync off, and no
     * review, preview, history or restore open.
     */
    data class State(
        val busy: Boolean = false,
        val message: String = "Private metadata sync is off until you review enrollment.",
        val preview: Preview? = null,
        val songs: List<SongState> = emptyList(),
        val conflicts: Int = 0,
        val recoveryRequired: Boolean = false,
        val review: Review? = null,
        val legacy: PersonalSyncLegacy.Review? = null,
        val archives: List<RestoreArchive> = emptyList(),
        val restore: RestoreReview? = null,
        val history: History? = null,
    )


    /**
     * local and server carry the full images for the detailed view. fields lists only the values
     * that differ.
     */
    data class ReviewSong(
        val id: String,
        val title: String,
        val fields: List<ReviewField>,
        val local: JsonObject? = null,
        val server: JsonObject? = null,
    )

    /**
     * mineFields uses the keys produced by reviewFields: "existence", scalar keys, "tagIds",
     * "marker/<id>" and "marker/<id>/<field>". In MERGE mode any key not listed takes the server
     * value. mergedLyrics, when set, overrides lyrics.
     */
    data class ReviewSelection(
        val mode: ReviewMode,
        val mineFields: Set<String> = emptySet(),
        val mergedLyrics: String? = null,
    )


    /**
     * pending counts archived operations that are neither receipted nor superseded. sameOwner
     * decides whether the archive can be restored under the current account.
     */
    data class RestoreArchive(
        val id: String,
        val songs: Int,
        val pending: Int,
        val sameOwner: Boolean,
    )

    /**
     * songs maps each restorable song id to its local title. generationChanged compares the
     * archive's binding generation with the current server generation.
     */
    data class RestoreReview(
        val id: String,
        val songs: Map<String, String>,
        val pending: Int,
        val generationChanged: Boolean,
    )

    enum class ReviewMode { MINE, THEIRS, MERGE }

    /**
     * base, local and server are display strings, not raw values. Unchanged fields produce no
     * ReviewField at all.
     */
    data class ReviewField(
        val key: String,
        val label: String,
        val base: String,
        val local: String,
        val server: String,
    )

    /**
     * base is the last acknowledged order from the library/order shadow, or empty when none is
     * stored. titles covers ids from both sides.
     */
    data class OrderReview(
        val base: List<String>,
        val local: List<String>,
        val server: List<String>,
        val titles: Map<String, String>,
    )

    /**
     * serverConflicts counts open server conflicts. The source strings are captions;
     * prepareReviewInternal sets the device nickname and a short revision label.
     */
    data class Review(
        val songs: List<ReviewSong>,
        val serverConflicts: Int,
        val generationChanged: Boolean,
        val localSource: String = "This device",
        val serverSource: String = "Server",
        val order: OrderReview? = null,
    )

    /**
     * merged is read only in MERGE mode, and confirmReview requires it to contain each reviewed id
     * exactly once.
     */
    data class OrderSelection(val mode: ReviewMode, val merged: List<String> = emptyList())
    /**
     * local maps song id to title. remote lists server titles. promotion tells whether confirming
     * will first promote the account.
     */
    data class Preview(
        val local: Map<String, String>,
        val remote: List<String>,
        val promotion: Boolean,
        val warning: String,
        val links: List<IdentityReview> = emptyList(),
    )
    /**
     * Marker counts come from the proposed identity link. historicalCount and eventCount are read
     * from the raw server song's playBaseline and playEvents.
     */
    data class IdentityReview(
        val id: String,
        val title: String,
        val fields: List<ReviewField>,
        val pairedMarkers: Int,
        val localOnlyMarkers: Int,
        val serverOnlyMarkers: Int,
        val historicalCount: Long,
        val eventCount: Int
    )

    /**
     * historicalCount becomes the play count baseline. linkReviewedSong accepts only MINE or
     * THEIRS here.
     */
    data class IdentityChoice(
        val mode: ReviewMode,
        val historicalCount: Long
    )
    data class HistoryEntry(val revision: String, val committedAt: String, val reviewable: Boolean)
    /**
     * next is the server's paging cursor; null means no older page exists. detail and preview are
     * filled by inspectHistory and previewHistoryUndo in turn.
     */
    data class History(
        val songId: String,
        val entries: List<HistoryEntry>,
        val next: String?,
        val detail: JsonObject? = null,
        val preview: JsonObject? = null
    )

    /**
     * The worker-facing outcome: RETRY asks for another run, and STOPPED waits for something
     * outside this class to change.
     */
    enum class BackgroundResult { SUCCESS, RETRY, STOPPED }

    companion object {
        /**
         * Turns a server wire snapshot into the shape the merge and review code compares. Deleted
         * tags and markers are dropped, and every song field gets a default, so each normalized
         * song carries the same keys whatever the server omitted.
         */
        fun normalize(wire: JsonObject): JsonObject {
            val songs = JsonObject()
            val tags = JsonObject()
            // Only the label of a live tag is kept. A tag marked deleted disappears, so songs that
            // still list it lose that id below.
            wire.getAsJsonObject("tags").entrySet().forEach { (id, element) ->
                if (element.asJsonObject.get("deleted")?.asBoolean == true) return@forEach
                tags.add(id, JsonObject().apply { add("label", element.asJsonObject.get("label")) })
            }
            wire.getAsJsonObject("songs").entrySet().forEach { (id, element) ->
                val song = element.asJsonObject
                // Missing fields get fixed defaults: title falls back to the song id, url to "",
                // speed to 100, metronome to 120 and "4/4", lyrics source to "none", and numbers
                // to 0.
                songs.add(id, JsonObject().apply {
                    addProperty("title", song.get("title")?.asString ?: id)
                    addProperty("artist", song.get("artist").stringOrNull())
                    addProperty("url", song.get("url")?.asString ?: "")
                    addProperty("durationSec", song.get("durationSec")?.asInt ?: 0)
                    addProperty("lyrics", song.get("lyrics").stringOrNull())
                    addProperty("lyricsSource", song.get("lyricsSource")?.asString ?: "none")
                    addProperty("pitchSemitones", song.get("pitchSemitones")?.asInt ?: 0)
                    addProperty("speedPercent", song.get("speedPercent")?.asInt ?: 100)
                    addProperty("metronomeBpm", song.get("metronomeBpm")?.asInt ?: 120)
                    addProperty("metronomeTimeSig", song.get("metronomeTimeSig")?.asString ?: "4/4")
                    // Media references are kept as sent. A missing one becomes JSON null, so
                    // absent and cleared media compare equal.
                    listOf("audio", "video").forEach { add(it, song.get(it) ?: JsonNull.INSTANCE) }
                    addProperty("addedAt", song.get("addedAt")?.asLong ?: 0L)
                    add("lastPlayedAt", song.get("lastPlayedAt") ?: JsonNull.INSTANCE)
                    add("ancestry", song.getAsJsonObject("ancestry")?.deepCopy() ?: JsonObject())
                    add("playEvents", song.getAsJsonObject("playEvents")?.deepCopy() ?: JsonObject())
                    // The play count is derived, not read. Example: a baseline count of 40 and 3
                    // entries in playEvents give a playCount of 43; with no baseline and no events
                    // it is 0.
                    val baseline = song.getAsJsonObject("playBaseline")?.get("count")?.asLong ?: 0L
                    val count = baseline + (song.getAsJsonObject("playEvents")?.size() ?: 0)
                    // The play count has to fit in an Int for the current schema.
                    require(count in 0..Int.MAX_VALUE.toLong()) {
                        "This library's playback count requires a newer app schema"
                    }
                    addProperty("playCount", count)
                    val markers = JsonObject()
                    (song.getAsJsonObject("markers") ?: JsonObject()).entrySet().forEach { (markerId, marker) ->
                        if (marker.asJsonObject.get("deleted")?.asBoolean != true) {
                            markers.add(
                                markerId,
                                JsonObject().apply {
                                    add("positionMs", marker.asJsonObject.get("positionMs"))
                                    add("label", marker.asJsonObject.get("label"))
                                }
                            )
                        }
                    }
                    add("markers", markers)
                    // Only ids of live tags are kept, ordered by tag label. Example: tags t1
                    // "Rock", t2 "Ballad", t3 deleted, and tagIds [t1, t3, t2] become [t2, t1].
                    val tagIds = JsonArray()
                    (song.getAsJsonArray("tagIds") ?: JsonArray())
                        .filter { tags.has(it.asString) }
                        .sortedBy { tags.getAsJsonObject(it.asString).get("label")?.asString }
                        .forEach(tagIds::add)
                    add("tagIds", tagIds)
                    // A tombstone is copied only when it is not JSON null. Callers can therefore
                    // test `song["tombstone"] == null` to mean the song is live.
                    song.get("tombstone")?.takeUnless { it.isJsonNull }?.let { add("tombstone", it.deepCopy()) }
                })
            }
            return JsonObject().apply {
                add("songs", songs)
                add("tags", tags)
                // The order array is carried over as sent, and is empty when the snapshot has
                // none.
                add("order", wire.get("order") ?: JsonArray())
            }
        }
        /**
         * Returns null both for a missing element and for JSON null, so callers need not tell the
         * two apart.
         */
        private fun JsonElement?.stringOrNull(): String? = this?.takeUnless { it.isJsonNull }?.asString

        /**
         * The extension and this function would compile to the same JVM signature, so the JvmName
         * keeps them apart on the JVM.
         */
        @JvmName("stringOrNullOf")
        fun stringOrNull(value: JsonElement?): String? = value.stringOrNull()

        /**
         * Builds the per-field rows a user decides on. A field appears only when local and remote
         * differ; base is shown for context and never decides which rows appear.
         */
        fun reviewFields(
            base: JsonObject?,
            local: JsonObject?,
            remote: JsonObject?,
            labels: Map<String, String> = emptyMap()
        ): List<ReviewField> {
            // Formats a value for display. Example: null shows "Absent", JSON null shows "None",
            // and a media object {"bytes":2048,"sha256":...} shows "2048 bytes · version "
            // followed by the first 8 characters of the hash.
            fun JsonElement?.shown(): String = when {
                this == null -> "Absent"
                isJsonNull -> "None"
                isJsonPrimitive -> asString
                isJsonObject && asJsonObject.has("sha256") ->
                    "${asJsonObject.get("bytes").asLong} bytes · version ${asJsonObject.get("sha256").asString.take(8)}"
                else -> toString()
            }
            // When either side is missing, a single "existence" row replaces the field list.
            // Example: base present, local removed, remote present gives ("Present", "Removed
            // locally", "Keep server song").
            if (local == null || remote == null) {
                val baseState = if (base == null) "Absent" else "Present"
                val localState = if (local == null) "Removed locally" else "Keep this song"
                val remoteState = if (remote == null) "Removed on server" else "Keep server song"
                return listOf(
                    ReviewField(
                        "existence",
                        "Song",
                        baseState,
                        localState,
                        remoteState
                    )
                )
            }
            val fields = mutableListOf<ReviewField>()
            (PersonalSyncMerge.scalarFields + setOf("tagIds")).forEach { key ->
                if (local.get(key) == remote.get(key)) return@forEach
                val label = when (key) {
                    "lyrics" -> "Lyrics"
                    "tagIds" -> "Tags"
                    "audio" -> "Audio file"
                    "video" -> "Video file"
                    "pitchSemitones" -> "Pitch (semitones)"
                    "metronomeBpm" -> "Metronome tempo"
                    "speedPercent" -> "Speed (%)"
                    else -> key
                }
                // Tag lists show labels taken from the labels map. An id without a label shows as
                // "Tag", and a missing list shows as an empty string.
                val baseValue = if (key == "tagIds") {
                    base?.getAsJsonArray(key)?.joinToString { labels[it.asString] ?: "Tag" }.orEmpty()
                } else {
                    base?.get(key).shown()
                }
                val localValue = if (key == "tagIds") {
                    local.getAsJsonArray(key)?.joinToString { labels[it.asString] ?: "Tag" }.orEmpty()
                } else {
                    local.get(key).shown()
                }
                val remoteValue = if (key == "tagIds") {
                    remote.getAsJsonArray(key)?.joinToString { labels[it.asString] ?: "Tag" }.orEmpty()
                } else {
                    remote.get(key).shown()
                }
                fields.add(
                    ReviewField(
                        key,
                        label,
                        baseValue,
                        localValue,
                        remoteValue
                    )
                )
            }
            // Marker rows cover the union of marker ids. A marker present on both sides gets one
            // row per differing field ("marker/<id>/<field>"); a marker on one side only gets one
            // whole-marker row ("marker/<id>").
            val localMarkers = local.getAsJsonObject("markers") ?: JsonObject()
            val remoteMarkers = remote.getAsJsonObject("markers") ?: JsonObject()
            (localMarkers.keySet() + remoteMarkers.keySet()).forEach { id ->
                if (localMarkers.get(id) == remoteMarkers.get(id)) return@forEach
                if (localMarkers.has(id) && remoteMarkers.has(id)) {
                    listOf("positionMs", "label").forEach { key ->
                        if (localMarkers.getAsJsonObject(id).get(key) == remoteMarkers.getAsJsonObject(id).get(key)) {
                            return@forEach
                        }
                        fields.add(
                            ReviewField(
                                "marker/$id/$key",
                                "Jump point ${id.take(8)} · ${if (key == "label") "label" else "position (ms)"}",
                                base?.getAsJsonObject("markers")?.getAsJsonObject(id)?.get(key).shown(),
                                localMarkers.getAsJsonObject(id).get(key).shown(),
                                remoteMarkers.getAsJsonObject(id).get(key).shown()
                            )
                        )
                    }
                } else {
                    // Example: {"positionMs":83500,"label":"Chorus"} shows as "83.5s · Chorus",
                    // and an absent marker shows as "Removed".
                    fun JsonElement?.shownMarker(): String =
                        this?.asJsonObject?.let { "${it["positionMs"].asLong / 1000.0}s · ${it["label"].asString}" }
                            ?: "Removed"
                    fields.add(
                        ReviewField(
                            "marker/$id",
                            "Jump point ${id.take(8)}",
                            base?.getAsJsonObject("markers")?.get(id).shownMarker(),
                            localMarkers.get(id).shownMarker(),
                            remoteMarkers.get(id).shownMarker()
                        )
                    )
                }
            }
            return fields
        }

        /**
         * Produces the song image to write for one reviewed song; null means the song is deleted
         * locally. Results are deep copies, so later edits do not reach the review snapshots.
         */
        fun chooseSong(
            local: JsonObject?,
            remote: JsonObject?,
            selection: ReviewSelection
        ): JsonObject? {
            // A tombstoned server song counts as removed.
            val liveRemote = remote?.takeUnless { it["tombstone"]?.isJsonNull == false }
            return when (selection.mode) {
                ReviewMode.MINE -> local?.deepCopy()
                ReviewMode.THEIRS -> liveRemote?.deepCopy()
                // If one side is absent, MERGE becomes a choice between presence and absence.
                // Example: local deleted, server present, and "existence" in mineFields gives
                // null, so the song is removed.
                ReviewMode.MERGE -> when {
                    local == null || liveRemote == null ->
                        if (selection.mineFields.contains("existence")) local?.deepCopy() else liveRemote?.deepCopy()
                    else -> {
                    // MERGE starts from the server copy and overwrites each field chosen as mine.
                    // A field missing on the local side is written as JSON null rather than left
                    // as the server value.
                    val result = liveRemote.deepCopy()
                    (PersonalSyncMerge.scalarFields + setOf("tagIds")).forEach { key ->
                        if (key in selection.mineFields) result.add(key, local[key] ?: JsonNull.INSTANCE)
                    }
                    val remoteMarkers = liveRemote.getAsJsonObject("markers")?.deepCopy() ?: JsonObject()
                    // A three-part key copies one marker field, and only when both sides still
                    // have that marker. A two-part key takes the local marker whole, or removes it
                    // when it is absent locally.
                    selection.mineFields.filter { it.startsWith("marker/") }.forEach { key ->
                        val parts = key.split('/')
                        val id = parts[1]
                        val localValue = local.getAsJsonObject("markers")?.get(id)
                        if (parts.size == 3 && parts[2] in setOf("positionMs", "label")) {
                            if (localValue != null && remoteMarkers.has(id)) {
                                remoteMarkers.getAsJsonObject(id).add(
                                    parts[2],
                                    localValue.asJsonObject[parts[2]].deepCopy()
                                )
                            }
                        } else if (parts.size == 2) {
                            if (localValue == null) {
                                remoteMarkers.remove(id)
                            } else {
                                remoteMarkers.add(id, localValue.deepCopy())
                            }
                        }
                    }
                    result.add("markers", remoteMarkers)
                    // Merged lyrics are applied last, so they win even over a "lyrics" entry in
                    // mineFields.
                    selection.mergedLyrics?.let { result.addProperty("lyrics", it) }
                    result
                }
                }
            }
        }
    }


    /**
     * The owner, generation, server reference and file-size checks run in the same transaction as
     * the row update, so a failed check leaves the song row unchanged.
     */
    internal suspend fun attachDownloadedMedia(expectedOwner: String, songId: String, role: String, reference: PersonalMediaReference, path: String, expectedGeneration: String?): Unit = mutex.withLock {
        require(role == "audio" || role == "video")
        withContext(Dispatchers.IO) {
            db.withTransaction {
                attachDownloadedMediaRows(expectedOwner, expectedGeneration, songId, role, reference, path)
            }
        }
    }

    // Runs a sync step under the lock, keeping the busy flag and the status text up to date.
    private suspend fun action(block: suspend () -> Unit) = mutex.withLock {
        mutableState.value = mutableState.value.copy(busy = true)
        // Cancellation is rethrown so the coroutine stops normally instead of being reported as a
        // sync message.
        try { withContext(Dispatchers.IO) { block() } }
        catch (exception: CancellationException) { throw exception }
        catch (exception: CloudHttpException) {
            // Any CloudHttpException, whatever its status, is shown as a request to sign in again.
            // Queued operations stay in the database.
            mutableState.value = mutableState.value.copy(busy = false, message = "Sign in again. Local edits and pending operations are retained.")
        } catch (exception: PersonalSyncException) {
            // recoveryRequired is recomputed on each PersonalSyncException. Example:
            // "generation_changed" sets it to true, while a later "rate_limited" failure sets it
            // back to false.
            mutableState.value = mutableState.value.copy(
                busy = false,
                message = "Private sync paused: ${exception.code}. Your local edits are retained.",
                recoveryRequired = exception.code in setOf(
                    "generation_changed",
                    "snapshot_required",
                ),
            )
        } catch (exception: Exception) {
            // Failed require and check calls land here, so their messages become the status text
            // the user sees.
            mutableState.value = mutableState.value.copy(busy = false, message = exception.message ?: "Private sync paused; local data is retained.")
        } finally { mutableState.value = mutableState.value.copy(busy = false) }
    }

    /**
     * These three reset historyLocal as well, so an undo can only be confirmed after a new
     * preview.
     */
    fun invalidateHistoryPreview() { historyLocal = null; mutableState.value = state.value.copy(history = state.value.history?.copy(preview = null)) }
    fun closeHistory() { historyLocal = null; mutableState.value = state.value.copy(history = null) }
    fun showHistoryVersions() { historyLocal = null; mutableState.value = state.value.copy(history = state.value.history?.copy(detail = null, preview = null)) }
    suspend fun refreshLocal() = action { refreshRows(owner()) }

    /**
     * Rebuilds the per-song rows and the archive list from the database. It runs both through
     * refreshLocal and at the end of state-changing steps.
     */
    private suspend fun refreshRows(owner: String) {
        val shadows = dao.shadows("https://sync.pitchplay.example", owner, "private")
        val songShadows = shadows.filter { it.entityType == "song" }
        // Operation ids are matched only by entity id. Library operations use ids such as "tags"
        // and "order", so they never mark a song as pending.
        val activeOperations = dao.operations("https://sync.pitchplay.example", owner, "private")
            .filter { it.state !in setOf("receipted", "superseded") }
            .map { it.entityId }
            .toSet()
        // Titles come from local rows. A song that exists only on the server shows its id instead.
        val songs = db.songDao().getAll().associateBy { it.id }
        val archives = archiveRecords().map { record ->
            val root = JsonParser.parseString(record.shadowJson).asJsonObject
            RestoreArchive(
                id = record.entityId,
                songs = root.getAsJsonArray("shadows").count { it.asJsonObject["entityType"].asString == "song" },
                pending = root.getAsJsonArray("operations").count { it.asJsonObject["state"].asString !in setOf("receipted", "superseded") },
                // Restorable only when every owner recorded in the archive is the current owner
                sameOwner = archiveOwners(root).all { it == owner }
            )
        }
        mutableState.value = mutableState.value.copy(
            songs = songShadows.map { shadow ->
                SongState(
                    id = shadow.entityId,
                    title = songs[shadow.entityId]?.title ?: shadow.entityId,
                    enabled = shadow.syncEnabled,
                    pending = shadow.entityId in activeOperations
                )
            },
            archives = archives
        )
    }

    // Records a reviewed local song change as an operation that stays in the "draft" state.
    internal suspend fun draft(b: CloudSyncBinding, id: String) {
        // Sequence numbers come from the binding's counter, so operations keep their capture order
        // within this server, account and scope.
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
            // Refuses to change sync state while a restored archive belongs to another account.
            requireRestoredOwner(owner)
            // The shadow update and the optional draft commit together, so an enabled song always
            // has a draft for freeze to pick up.
            db.withTransaction {
                setSongEnabledBody(owner, id, enabled)
            }
            mutableState.value = mutableState.value.copy(
                message = if (enabled) {
                    "Sync enabled for this song. Pending local changes will be reconciled at the next sync."
                } else {
                    "Future transfers for this song are paused. Existing copies stay on the server and devices."
                },
            )
            // Refreshed inside the same action, so the song list reflects the new toggle before
            // busy is cleared.
            refreshRows(owner)
        }
    }

    suspend fun syncNow() {
        action {
            // The guard passed here runs before any network call and again right before each post
            // inside sync.
            sync(owner()) {
                // Without a scheduler there is no network policy to respect.
                check(scheduling?.networkAllowed() != false) {
                    "Metadata sync is waiting for an allowed connection"
                }
            }
            // Reached only when sync finished without throwing, because action catches failures
            // outside this block. It then passes null as the block reason to the scheduler.
            scheduling?.block(null)
        }
    }


    /** Takes the sync lock, runs one guarded automatic sync and maps its outcome to a [BackgroundResult]. */
    suspend fun syncInBackground(guard: () -> Unit): BackgroundResult =
        mutex.withLock {
            // Returns without locking onto any work when no user is bound, the account is neither
            // signed in nor offline, or nothing is enrolled.
            val userId = accounts.state.value.boundUserId ?: return BackgroundResult.STOPPED
            if (
                accounts.state.value.status != CloudAccountRepository.Status.SIGNED_IN &&
                accounts.state.value.status != CloudAccountRepository.Status.OFFLINE
            ) {
                return BackgroundResult.STOPPED
            }
            if (!hasEnrollment()) {
                return BackgroundResult.STOPPED
            }
            // runCatching catches everything, cancellation included, so onFailure has to rethrow
            // cancellation explicitly. Each return inside these inline lambdas leaves
            // syncInBackground itself.
            runCatching {
                try {
                    // The guard runs before the body as well as inside it, so a run that starts on
                    // a forbidden network stops before any request.
                    withContext(Dispatchers.IO) {
                        guard()
                        syncInBackgroundBody(userId, guard)
                    }
                    // Remaining automatic work asks the worker to run again.
                    if (hasAutomaticWork()) return BackgroundResult.RETRY
                } catch (waiting: MetadataNetworkWaiting) {
                    // Waiting for a permitted connection stops this run without a retry.
                    mutableState.value = mutableState.value.copy(
                        message = waiting.message ?: "Waiting for an allowed connection",
                    )
                    return BackgroundResult.STOPPED
                }
            }.onFailure { failure ->
                when (failure) {
                    is CancellationException -> throw failure
                    is CloudHttpException -> when {
                        // 401 blocks the scheduler with "auth". 429 and 5xx are retried. Other
                        // HTTP failures block with "review" and wait for the user.
                        failure.status == 401 -> {
                            scheduling?.block("auth")
                            return BackgroundResult.STOPPED
                        }
                        failure.status == 429 || failure.status >= 500 -> return BackgroundResult.RETRY
                        else -> {
                            scheduling?.block("review")
                            return BackgroundResult.STOPPED
                        }
                    }
                    is PersonalSyncException -> when {
                        // A generation change needs manual reconciliation, so the scheduler is
                        // blocked with "recovery" and the UI shows the recovery prompt.
                        failure.code == "generation_changed" -> {
                            scheduling?.block("recovery")
                            mutableState.value = mutableState.value.copy(
                                recoveryRequired = true,
                                message = "The server was recovered. Review reconciliation before automatic sync resumes.",
                            )
                            return BackgroundResult.STOPPED
                        }
                        // A PersonalSyncException with status 429 or 500 and above is retried like
                        // an HTTP failure; any other status waits for review.
                        failure.status == 429 || failure.status >= 500 -> return BackgroundResult.RETRY
                        else -> {
                            scheduling?.block("review")
                            return BackgroundResult.STOPPED
                        }
                    }
                    is IOException -> return BackgroundResult.RETRY
                    is IllegalStateException -> {
                        if (scheduling?.canRun() != false) {
                            scheduling?.block("review")
                        }
                        return BackgroundResult.STOPPED
                    }
                    is IllegalArgumentException -> {
                        scheduling?.block("review")
                        return BackgroundResult.STOPPED
                    }
                    else -> throw failure
                }
            }
            return BackgroundResult.SUCCESS
        }


    // Sends the frozen flight of pending operations, then applies the server's latest snapshot.
    internal suspend fun sync(user: String, guard: () -> Unit = {}) {
        // The guard runs first, so a disallowed network stops the run before the snapshot request.
        guard()
        requireRestoredOwner(user)
        val b = binding(user) ?: error("Review enrollment before syncing")
        val remote = client.snapshot(user)
        // The snapshot's generation must equal the binding's. A different one means the server was
        // recovered, and nothing is sent until reconciliation.
        if (remote["generation"].asString != b.generation) throw PersonalSyncException(409, "generation_changed")
        val openConflicts = remote.getAsJsonObject("conflicts").entrySet().count { it.value.asJsonObject["status"]?.asString == "open" }
        // conflicts starts as the song ids of open server conflicts. It grows through the run and
        // decides which songs freeze and applySnapshot leave alone.
        val conflicts = remote.getAsJsonObject("conflicts").entrySet().filter { it.value.asJsonObject["status"]?.asString == "open" }
            .mapNotNull { it.value.asJsonObject.getAsJsonObject("operation")?.get("songId")?.asString }.toMutableSet()
        // Server conflict markers are kept in step with the snapshot. Closed ones are emptied, and
        // each open one is written with a small marker JSON.
        dao.shadows(b.server, user, b.scope).filter { it.entityType == "server_conflict" && it.entityId !in conflicts }
            .forEach { dao.putShadow(it.copy(shadowJson = null)) }
        conflicts.forEach { dao.putShadow(CloudSyncShadow(b.server, user, b.scope, "server_conflict", it, "{\"open\":true}", b.revision, b.generation)) }
        // Songs with an unresolved local conflict, and songs whose song or history operations need
        // review, are also held back.
        conflicts += dao.shadows(b.server, user, b.scope).filter { it.entityType == "local_conflict" && it.shadowJson != null }.map { it.entityId }
        conflicts += dao.operations(b.server, user, b.scope)
            .filter { it.state == "needs_review" && it.entityType in setOf("song", "history") }.map { it.entityId }
        // Operations of the current generation that the snapshot already lists in its receipts are
        // marked receipted, so they are not sent a second time.
        dao.operations(b.server, user, b.scope).filter { it.state != "receipted" && it.generation == b.generation }.forEach { p ->
            remote.getAsJsonObject("receipts")[p.operationId]?.let { dao.markReceipted(p.operationId, p.payloadDigest, it.toString()) }
        }
        dao.recoverInterruptedSends(b.server, user, b.scope)
        // An existing flight is reused as it is, so a retry after a failure resends the same
        // frozen operations. Only when none exists does freeze build a new one, inside a
        // transaction.
        val flight = dao.shadow(b.server, user, b.scope, "flight", "active")?.shadowJson?.let { JsonParser.parseString(it).asJsonObject }
            ?: db.withTransaction { freeze(b, normalize(remote), conflicts) }
        // Operations are processed in the order freeze queued them.
        for (id in flight.getAsJsonArray("operationIds").map { it.asString }) {
            val p = dao.operation(id) ?: error("Pending operation is unavailable")
            if (p.state == "receipted") continue
            // Work for a conflicted or paused song is parked in needs_review. The song is also
            // added to conflicts, so the snapshot apply leaves it alone.
            if (p.entityType in setOf("song", "history")) {
                val flightSyncEnabled = p.entityId !in conflicts && dao.shadow(b.server, user, b.scope, "song", p.entityId)?.syncEnabled == true
                if (!flightSyncEnabled) {
                    dao.markState(id, "needs_review")
                    conflicts.add(p.entityId)
                    continue
                }
            }
            // Only pending operations are sent. Draft, needs_review and other states are skipped
            // without changing them.
            if (p.state != "pending") continue
            if (p.generation != b.generation) throw IllegalArgumentException("Pending operation belongs to an older server generation; review recovery first")
            // Moving the row to sending has to change exactly one row. Any other count means the
            // operation changed under this run, and the run stops before anything is sent.
            if (dao.markSending(id) != 1) error("Operation changed before transmission")
            guard()
            // History operations go to the undo endpoint, and all others to the general operation
            // endpoint. Both use the binding's generation.
            val accepted = try {
                val payload = JsonParser.parseString(p.payloadJson).asJsonObject
                if (p.entityType == "history") client.historyUndo(user, checkNotNull(b.generation), payload)
                else client.post(user, checkNotNull(b.generation), payload)
            } catch (exception: PersonalSyncException) {
                // A client error other than 429 or a generation change parks the operation in
                // needs_review. Song and history work then continues with the next operation;
                // library-level work rethrows. Example: 422 on a song patch continues, while a 409
                // generation_changed stops the run.
                if (
                    exception.status in 400..499 &&
                    exception.status != 429 &&
                    exception.code != "generation_changed"
                ) {
                    dao.markState(id, "needs_review")
                    if (p.entityType !in setOf("song", "history")) throw exception
                    conflicts.add(p.entityId)
                    continue
                }
                throw exception
            }
            // The response must carry the same generation and a receipt for this exact operation
            // id before the operation is marked receipted.
            if (accepted["generation"].asString != b.generation) throw IllegalArgumentException("Server generation changed during transfer")
            val receipt = accepted.getAsJsonObject("receipt")
            if (receipt["id"].asString != id) throw IllegalArgumentException("Unexpected operation receipt")
            // The receipt update must change exactly one row; any other count fails the check.
            if (dao.markReceipted(id, p.payloadDigest, receipt.toString()) != 1) check(false)
            // A conflict receipt holds back the song it concerns. A conflicting tag operation
            // holds back each song in the frozen local image that uses the tag. Example: tag.put
            // on t1 conflicts and songs A and B carry t1, so both are blocked.
            if (receipt["status"].asString == "conflict") {
                if (p.entityType in setOf("song", "history")) {
                    conflicts.add(p.entityId)
                } else {
                    val tagId = JsonParser.parseString(p.payloadJson).asJsonObject["tagId"]?.asString
                    if (tagId != null) {
                        val songs = flight.getAsJsonObject("local").getAsJsonObject("songs").entrySet()
                        songs.forEach { (songId, song) ->
                            val tags = song.asJsonObject.getAsJsonArray("tagIds")
                            if (tags != null && tags.any { it.asString == tagId }) conflicts.add(songId)
                        }
                    }
                }
            }
        }
        guard()
        // A second snapshot after sending picks up the server's view of the new receipts. The
        // generation is checked again because a recovery could have happened during the transfer.
        val latest = client.snapshot(user)
        if (latest["generation"].asString != b.generation) throw PersonalSyncException(409, "generation_changed")
        // The merge uses the frozen local image as its base, so local edits made during the
        // transfer still show up as local changes.
        val nextConflicts = db.withTransaction { applySnapshot(b, normalize(latest), flight.getAsJsonObject("local"), latest, conflicts) }
        val orderNeedsReview = dao.shadow(b.server, user, b.scope, "order_conflict", "active")?.shadowJson != null
        // An order conflict adds one to the count. Example: 2 held-back songs plus an order
        // conflict give conflicts = 3 and the "need review" message.
        mutableState.value = mutableState.value.copy(
            busy = false,
            conflicts = nextConflicts.size + if (orderNeedsReview) 1 else 0,
            message = if (nextConflicts.isEmpty() && !orderNeedsReview) {
                "Private metadata synchronized. Media files remain local until media transfer is enabled."
            } else {
                "Private metadata synchronized for available songs. ${nextConflicts.size} songs${if (orderNeedsReview) " and playlist ordering" else ""} need review."
            }
        )
        refreshRows(user)
    }
    suspend fun prepareReview() = action { prepareReviewInternal() }

    /**
     * Captures the local library, queues the pending tag, song and order operations
     * against the remote state, marks the drafts as superseded and stores the result
     * as the in-flight shadow.
     */
    private suspend fun freeze(binding: CloudSyncBinding, remote: JsonObject, blocked: Set<String>): JsonObject {
        val local = capture.image()
        val songs = local.getAsJsonObject("songs")
        // Only enabled songs outside the blocked set take part in this flight.
        val songRecords = dao.shadows(binding.server, binding.accountId, binding.scope)
            .filter { it.entityType == "song" && it.syncEnabled && it.entityId !in blocked }
        val songIds = songRecords.map { it.entityId }.toSet()
        // While an order conflict is open, order drafts stay as drafts instead of being frozen.
        val order = dao.shadow(binding.server, binding.accountId, binding.scope, "order_conflict", "active")?.shadowJson != null
        // Only drafts are collected. Song drafts must belong to an eligible song; tag drafts are
        // always included.
        val operations = dao.operations(binding.server, binding.accountId, binding.scope).filter {
            (!order || it.entityType != "library" || it.entityId != "order") && it.state == "draft" && (it.entityType != "song" || it.entityId in songIds)
        }
        val affectedSongs = operations.filter { it.entityType == "song" }.map { it.entityId }.toSet()
        val ids = JsonArray()
        val tagShadow = dao.shadow(binding.server, binding.accountId, binding.scope, "library", "tags")
        val previousTags = tagShadow?.shadowJson?.let { JsonParser.parseString(it).asJsonObject } ?: JsonObject()
        val currentTags = local.getAsJsonObject("tags")
        // The tags checked are those on every eligible song, not only on the songs with drafts.
        val affectedTags = songIds.flatMap { id -> songs.get(id)?.asJsonObject?.getAsJsonArray("tagIds")?.map { it.asString } ?: emptyList() }.toSet()
        // Tag operations are emitted only when at least one draft exists. Each eligible tag whose
        // JSON differs from the last acknowledged tags shadow becomes a tag.put. Example: local t9
        // "Jazz" while the server has t4 "Jazz" throws for review instead.
        if (operations.isNotEmpty()) {
            affectedTags.forEach { tagId ->
                if (currentTags.get(tagId) != previousTags.get(tagId)) {
                    val label = currentTags.getAsJsonObject(tagId).get("label").asString
                    if (remote.getAsJsonObject("tags").entrySet().any { it.key != tagId && it.value.asJsonObject.get("label")?.asString == label }) throw IllegalArgumentException("The tag '$label' has a different server identity and needs review")
                    val operation = op("tag.put", binding)
                    operation.addProperty("tagId", tagId)
                    operation.addProperty("label", label)
                    freezeEnqueue(binding, ids, operation, "library", "tags")
                }
            }
        }
        // The installation identity is passed to the merge as the device id for the operations it
        // builds.
        val device = dao.ensureIdentity("installation", 0L).uuid
        songRecords.filter { it.entityId in affectedSongs }.forEach { shadow ->
            val previousSong = shadow.shadowJson?.let { JsonParser.parseString(it).asJsonObject }
            val current = songs.get(shadow.entityId)?.asJsonObject
            val local = operations.filter { it.entityId == shadow.entityId }.map { JsonParser.parseString(it.payloadJson).asJsonObject }
            // Only the latest local baseline draft is sent, as play.baseline based on the song's
            // own shadow revision, with every payload field except kind copied over.
            local.lastOrNull { it["kind"].asString == "local.baseline" }?.let { existing ->
                val baseline = op("play.baseline", binding.copy(revision = shadow.revision))
                existing.entrySet().forEach { (key, value) -> if (key != "kind") baseline.add(key, value) }
                freezeEnqueue(binding, ids, baseline, "song", shadow.entityId)
            }
            val plays = local.filter { it["kind"].asString == "local.play" }
            PersonalSyncMerge.operations(
                previousSong,
                current,
                shadow.entityId,
                shadow.revision,
                device
            ).forEach { proposed ->
                if (plays.isNotEmpty() && previousSong != null && proposed["kind"]?.asString == "song.patch") {
                    proposed.getAsJsonObject("changes").remove("lastPlayedAt")
                    if (proposed.getAsJsonObject("changes").size() == 0) return@forEach
                }
                freezeEnqueue(binding, ids, proposed, "song", shadow.entityId)
            }
            // Local play drafts become one play.events operation keyed by event id. Example: e1 at
            // 1000 and e2 at 2000 give events {"e1":1000,"e2":2000}. It is sent only when the song
            // exists on both sides.
            if (current != null && previousSong != null && plays.isNotEmpty()) {
                val operation = op("play.events", binding.copy(revision = shadow.revision))
                operation.addProperty("songId", shadow.entityId)
                val events = JsonObject()
                plays.forEach { events.add(it["eventId"].asString, it["at"]) }
                operation.add("events", events)
                freezeEnqueue(binding, ids, operation, "song", shadow.entityId)
            }
            // Tags are sent separately whenever the tag list differs from the acknowledged one,
            // which includes a song with no previous shadow.
            if (current != null && previousSong?.get("tagIds") != current["tagIds"]) {
                val operation = op("song.tags", binding.copy(revision = shadow.revision))
                operation.addProperty("songId", shadow.entityId)
                operation.add("tagIds", current["tagIds"])
                freezeEnqueue(binding, ids, operation, "song", shadow.entityId)
            }
        }
        // The desired order is the latest order draft's list, or the local order. Ids about to be
        // deleted or not known on either side are dropped, duplicates are removed, and remote ids
        // not yet listed are appended. Example: desired [C, A, X], remote [A, B, C], X unknown
        // gives [C, A, B], and an order operation is queued.
        if (operations.isNotEmpty() && !order) {
            val latest = operations.lastOrNull { it.entityType == "library" && it.entityId == "order" }
            val desired = latest?.payloadJson?.let { JsonParser.parseString(it).asJsonObject.getAsJsonArray("songIds") } ?: local.getAsJsonArray("order")
            val merged = JsonArray()
            // A planned delete is an affected song that has an acknowledged shadow but no local
            // row any more.
            val plannedDeletes = songRecords.filter { it.entityId in affectedSongs && it.shadowJson != null && !songs.has(it.entityId) }.map { it.entityId }.toSet()
            desired.filter { if (it.asString in plannedDeletes) false else it.asString in songIds || remote.getAsJsonArray("order").any { remoteId -> remoteId.asString == it.asString } }.distinctBy { it.asString }.forEach(merged::add)
            val seen = merged.map { it.asString }.toSet()
            remote.getAsJsonArray("order").filter { it.asString !in seen && it.asString !in plannedDeletes }.forEach(merged::add)
            if (merged != remote.get("order")) {
                val operation = op("library.order", binding)
                operation.add("songIds", merged)
                freezeEnqueue(binding, ids, operation, "library", "order")
            }
        }
        // Every collected draft is superseded once its changes are captured in the new operations,
        // so the next freeze does not produce them again.
        operations.forEach { dao.markState(it.operationId, "superseded") }
        // The stored flight holds the local image and the ordered operation ids, and sync reuses
        // it until applySnapshot clears it.
        return JsonObject().also { it.add("local", local); it.add("operationIds", ids) }.also { flight ->
            dao.putShadow(CloudSyncShadow(binding.server, binding.accountId, binding.scope, "flight", "active", flight.toString(), binding.revision, binding.generation))
        }
    }


    // Reserves the next sequence for the binding, records and queues the operation, then collects its id.
    private suspend fun freezeEnqueue(
        binding: CloudSyncBinding,
        operations: JsonArray,
        body: JsonObject,
        entityType: String,
        entityId: String
    ) {
        // Sequence numbers are taken one by one, so operations keep the order in which freeze
        // queued them.
        val sequence = dao.nextSequence(binding.server, binding.accountId, binding.scope)
        val operation = PersonalSyncCapture.record(binding, entityType, entityId, body, sequence)
        dao.enqueue(operation)
        operations.add(operation.operationId)
    }

    /**
     * Each call gets a fresh random id. The base is the binding's revision, or JSON null before
     * the first acknowledged revision.
     */
    private fun op(kind: String, binding: CloudSyncBinding) = JsonObject().apply {
        addProperty("id", UUID.randomUUID().toString())
        addProperty("kind", kind)
        val revision = binding.revision
        add("base", if (revision != null) JsonPrimitive(revision) else JsonNull.INSTANCE)
    }

    // Merges a server snapshot with local state, records conflicts and writes the resulting songs,
    // order, tags and binding back to storage. Returns the ids of songs held back by a conflict.
    private suspend fun applySnapshot(
        binding: CloudSyncBinding,
        snapshot: JsonObject,
        base: JsonObject,
        changes: JsonObject,
        retained: Set<String> = emptySet(),
    ): Set<String> {
        // Songs in retained are never written here, and songs that conflict in this pass join the
        // set.
        val blocked = retained.toMutableSet()
        val local = capture.image()
        val localSongs = local.getAsJsonObject("songs")
        val baseSongs = base.getAsJsonObject("songs")
        val serverSongs = snapshot.getAsJsonObject("songs")
        val shadows = dao.shadows(binding.server, binding.accountId, binding.scope)
            .filter { it.entityType == "song" }.associateBy { it.entityId }
        // Processed songs are the enabled shadowed songs plus server songs with neither a shadow
        // nor a local copy. Example: S1 shadowed and enabled, S2 unknown locally, S3 local but
        // unshadowed gives S1 and S2; S3 is left as is.
        val disabled = shadows.filterValues { !it.syncEnabled }.keys
        val songIds = (shadows.keys - disabled) + (serverSongs.keySet() - shadows.keys - localSongs.keySet())

        // Writes one song and records the server copy as its new acknowledged base. The sort
        // position for a new row is its index in the snapshot order; -1 when absent is clamped to
        // 0 by writeSong.
        suspend fun writeSong(songId: String, song: JsonObject?, media: JsonObject?) {
            val tags = snapshot.getAsJsonObject("tags")
            val index = changes.getAsJsonArray("order").map { it.asString }.indexOf(songId)
            this.writeSong(songId, song, tags, index.toLong())
            // A desired media state is cleared once the server reports the same state.
            listOf("audio", "video").forEach { kind ->
                val shadow = dao.shadow(
                    binding.server, binding.accountId, binding.scope, "media_desired", "$songId/$kind",
                )
                val desired = shadow?.shadowJson?.let(JsonParser::parseString)
                val remote = media?.get(kind) ?: JsonNull.INSTANCE
                // A desired media row is cleared once the server reports the same reference. When
                // no row exists, desired stays null and never equals the JSON null fallback, so
                // nothing is written.
                if (desired == remote) dao.putShadow(shadow!!.copy(shadowJson = null))
            }
            // A song seen for the first time gets a new enabled shadow. An existing shadow keeps
            // its other fields and takes the new server copy, revision and generation.
            val previous = shadows[songId]
            dao.putShadow(
                (previous ?: CloudSyncShadow(
                    server = binding.server,
                    accountId = binding.accountId,
                    scope = binding.scope,
                    entityType = "song",
                    entityId = songId,
                    syncEnabled = true,
                )).copy(
                    shadowJson = media?.toString(),
                    revision = stringOrNull(changes["revision"]),
                    generation = changes["generation"].asString,
                ),
            )
        }

        songIds.forEach loop@{ songId ->
            if (songId in blocked) return@loop
            val serverSong = serverSongs.get(songId)?.asJsonObject
            // A tombstoned server song is treated as absent, so the merge can delete the local
            // row.
            val deleted = serverSong?.get("tombstone")?.isJsonNull == false
            val baseSong = baseSongs.get(songId)?.asJsonObject
            val localSong = localSongs.get(songId)?.asJsonObject
            val remoteSong = if (deleted) null else serverSong
            // A change on both sides since the base that cannot be merged is stored as a
            // local_conflict with base, local and server copies. The song is then skipped and
            // keeps its local state.
            if (PersonalSyncMerge.concurrentConflict(baseSong, localSong, remoteSong)) {
                blocked += songId
                val merge = JsonObject().apply {
                    add("base", baseSongs.get(songId) ?: JsonNull.INSTANCE)
                    add("local", localSongs.get(songId) ?: JsonNull.INSTANCE)
                    add("server", serverSong ?: JsonNull.INSTANCE)
                }
                dao.putShadow(CloudSyncShadow(
                    server = binding.server,
                    accountId = binding.accountId,
                    scope = binding.scope,
                    entityType = "local_conflict",
                    entityId = songId,
                    shadowJson = merge.toString(),
                    revision = stringOrNull(changes["revision"]),
                    generation = changes["generation"].asString,
                ))
                return@loop
            }
            val replacement = PersonalSyncMerge.mergeSong(baseSong, localSong, remoteSong)
            // The merged play count is the server count plus local play drafts still waiting.
            // These drafts were captured after this flight froze. Example: server count 10 and 2
            // waiting plays give 12, and lastPlayedAt becomes the latest of those times.
            if (replacement != null && serverSong != null) {
                val plays = dao.operations(binding.server, binding.accountId, binding.scope)
                    .filter { it.entityType == "song" && it.entityId == songId && it.state == "draft" }
                    .map { JsonParser.parseString(it.payloadJson).asJsonObject }
                    .filter { it["kind"].asString == "local.play" }
                val added = serverSong.get("playCount").asLong + plays.size
                require(added <= Int.MAX_VALUE) { "Playback count requires a newer app schema" }
                replacement.addProperty("playCount", added)
                val candidates = plays.map { it["at"].asLong }.toMutableList()
                serverSong.get("lastPlayedAt")?.takeUnless { it.isJsonNull }?.let { candidates += it.asLong }
                if (candidates.isNotEmpty()) replacement.addProperty("lastPlayedAt", candidates.max())
            }
            // A null merge result deletes the local song.
            writeSong(songId, replacement, serverSong)
        }

        val orderConflict = dao.shadow(
            binding.server, binding.accountId, binding.scope, "order_conflict", "active",
        )
        // The order counts as conflicted when an open server conflict concerns library.order or an
        // order conflict is already stored.
        val conflicted = changes.getAsJsonObject("conflicts").entrySet().any {
            val job = it.value.asJsonObject
            job["status"]?.asString == "open" &&
                job.getAsJsonObject("operation")?.get("kind")?.asString == "library.order"
        } || orderConflict?.shadowJson != null
        // A conflicted order stores the local and server orders for review and leaves the local
        // sort order untouched.
        if (conflicted) {
            val payload = JsonObject().apply {
                add("local", local["order"])
                add("server", snapshot["order"])
            }
            dao.putShadow(CloudSyncShadow(
                server = binding.server,
                accountId = binding.accountId,
                scope = binding.scope,
                entityType = "order_conflict",
                entityId = "active",
                shadowJson = payload.toString(),
                revision = binding.revision,
                generation = binding.generation,
            ))
        } else if (local["order"] == base["order"]) {
            snapshot.getAsJsonArray("order").forEachIndexed { index, id ->
                db.songDao().updateSortOrder(id.asString, index.toLong())
            }
        }
        // The snapshot's tags and order become the new acknowledged base for the next freeze.
        dao.putShadow(CloudSyncShadow(
            server = binding.server,
            accountId = binding.accountId,
            scope = binding.scope,
            entityType = "library",
            entityId = "tags",
            shadowJson = snapshot["tags"].toString(),
            revision = stringOrNull(changes["revision"]),
            generation = binding.generation,
        ))
        dao.putShadow(CloudSyncShadow(
            server = binding.server,
            accountId = binding.accountId,
            scope = binding.scope,
            entityType = "library",
            entityId = "order",
            shadowJson = snapshot["order"].toString(),
            revision = stringOrNull(changes["revision"]),
            generation = binding.generation,
        ))
        // The binding is read again before it is updated, then takes the snapshot's generation and
        // revision.
        val current = checkNotNull(this.binding(binding.accountId))
        dao.putBinding(current.copy(
            generation = changes["generation"].asString,
            revision = stringOrNull(changes["revision"]),
        ))
        // Clearing the flight lets the next sync freeze a new batch. It happens in the same
        // transaction as the writes above, so a failure keeps the old flight for a retry.
        dao.putShadow(CloudSyncShadow(
            server = binding.server,
            accountId = binding.accountId,
            scope = binding.scope,
            entityType = "flight",
            entityId = "active",
            shadowJson = null,
            revision = null,
            generation = null,
        ))
        return blocked
    }


    // Writes one song, with its markers and tags, into the local database; a null value deletes the song.
    internal suspend fun writeSong(id: String, value: JsonObject?, tags: JsonObject, position: Long) {
        // A null value deletes an existing row and returns early, so markers and tags are not
        // processed for a deleted song.
        val old = db.songDao().getById(id)
        if (value == null) {
            if (old != null) db.songDao().delete(old)
            return
        }
        // Server images carry media references but no file paths, so existing audio and video
        // paths are kept. Existing rows also keep their sort order, and only new rows use the
        // given position, clamped at 0.
        val song = Song(
            id = id,
            url = value["url"].asString,
            title = value["title"].asString,
            artist = value["artist"].stringOrNull(),
            durationSec = value["durationSec"].asInt,
            pitchSemitones = value["pitchSemitones"].asInt,
            speedPercent = value["speedPercent"].asInt,
            metronomeBpm = value["metronomeBpm"].asInt,
            metronomeTimeSig = value["metronomeTimeSig"].asString,
            audioPath = old?.audioPath ?: "",
            videoPath = old?.videoPath,
            lyrics = value["lyrics"].stringOrNull(),
            lyricsSource = value["lyricsSource"].asString,
            addedAt = value["addedAt"].asLong,
            lastPlayedAt = value["lastPlayedAt"]?.takeUnless { it.isJsonNull }?.asLong,
            playCount = value["playCount"].asInt,
            sortOrder = old?.sortOrder ?: position.coerceAtLeast(0),
            lastModifiedAt = System.currentTimeMillis(),
        )
        db.songDao().upsert(song)

        // Marker rows are matched to server markers through marker identities. A local row whose
        // identity is missing from the desired set is deleted.
        val desiredMarkers = value.getAsJsonObject("markers") ?: JsonObject()
        db.jumpPointDao().getForSong(id).forEach { marker ->
            val uuid = dao.ensureIdentity("marker", marker.id).uuid
            if (!desiredMarkers.has(uuid)) db.jumpPointDao().delete(marker)
        }
        desiredMarkers.entrySet().forEach { (uuid, markerValue) ->
            val marker = markerValue.asJsonObject
            val binding = dao.identityByUuid("marker", uuid)
            // An unknown identity creates a new marker row and records its identity. A known
            // identity updates its row on this song, or recreates the row with the same local id
            // when that id is unused anywhere.
            if (binding == null) {
                val markerId = db.jumpPointDao().insert(
                    JumpPoint(
                        songId = id,
                        positionMs = marker["positionMs"].asLong,
                        label = marker["label"].asString,
                    ),
                )
                dao.putIdentity(
                    SyncLocalIdentity(
                        kind = "marker",
                        localId = markerId,
                        uuid = uuid,
                    ),
                )
            } else {
                val existing = db.jumpPointDao().getForSong(id).firstOrNull { it.id == binding.localId }
                if (existing != null) {
                    db.jumpPointDao().update(
                        existing.copy(
                            positionMs = marker["positionMs"].asLong,
                            label = marker["label"].asString,
                        ),
                    )
                } else {
                    // If the remembered local id now belongs to another song's marker, the write
                    // fails instead of moving that marker.
                    require(db.jumpPointDao().getAll().none { it.id == binding.localId }) {
                        "Marker row identity belongs to another song"
                    }
                    db.jumpPointDao().insert(
                        JumpPoint(
                            id = binding.localId,
                            songId = id,
                            positionMs = marker["positionMs"].asLong,
                            label = marker["label"].asString,
                        ),
                    )
                }
            }
        }

        // Each incoming tag id must appear in the snapshot's tag map, and the set built here is
        // the song's final local tag set.
        val desiredTagIds = buildSet {
            value.getAsJsonArray("tagIds")?.forEach { element ->
                val uuid = element.asString
                val binding = dao.identityByUuid("tag", uuid)
                val incoming = tags.getAsJsonObject(uuid)?.get("label")?.asString
                    ?: error("Incoming tag is unavailable")
                // A linked tag is renamed to the server label only when its local name still
                // equals the last acknowledged label and no other local tag has the new name.
                // Example: acknowledged "Rock", local "Rock", server "Rock & Roll" renames it; a
                // local "Rok" fails instead.
                val localId = if (binding != null) {
                    val tag = checkNotNull(db.tagDao().getById(binding.localId)) {
                        "The tag identity needs review"
                    }
                    if (tag.name != incoming) {
                        val active = checkNotNull(this@PersonalSyncRepository.binding(owner()))
                        val shadow = dao.shadow(
                            active.server,
                            active.accountId,
                            active.scope,
                            "library",
                            "tags",
                        )
                        val shadowLabel = shadow?.shadowJson?.let {
                            JsonParser.parseString(it).asJsonObject.getAsJsonObject(uuid)?.get("label")?.asString
                        }
                        require(tag.name == shadowLabel) {
                            "The tag '${tag.name}' was also edited locally; review its label before applying the server rename"
                        }
                        val namedId = db.tagDao().getByName(incoming)?.id
                        require(namedId == null || namedId == binding.localId) {
                            "The renamed tag '$incoming' has another local identity; review before linking"
                        }
                        db.tagDao().updateName(binding.localId, incoming)
                    }
                    binding.localId
                } else {
                    // A new tag identity is refused when a local tag with the same name already
                    // exists. A returned id of -1 is treated as a failed insert.
                    require(db.tagDao().getByName(incoming) == null) {
                        "A tag named '$incoming' already has a local identity; review before linking"
                    }
                    db.tagDao().insertTag(Tag(name = incoming)).also { tagId ->
                        check(tagId != -1L)
                        dao.putIdentity(
                            SyncLocalIdentity(
                                kind = "tag",
                                localId = tagId,
                                uuid = uuid,
                            ),
                        )
                    }
                }
                add(localId)
            }
        }
        // Links missing from the desired set are removed first, then each desired tag is linked.
        db.tagDao().getTagsForSong(id).forEach { tag ->
            if (tag.id !in desiredTagIds) db.tagDao().unlink(id, tag.id)
        }
        desiredTagIds.forEach { tagId -> db.tagDao().linkSongTag(SongTag(id, tagId)) }
    }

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
            require(role in setOf("audio", "video"))
            // Removal requires the same owner, no pending recovery, and a scheduler that is not
            // blocked for recovery.
            check(
                owner() == expectedOwner &&
                    !state.value.recoveryRequired &&
                    scheduling?.policy?.value?.blockedReason != "recovery"
            ) {
                "Review account recovery before removing downloads"
            }
            check(scheduling?.networkAllowed() != false) {
                "Server verification is waiting for an allowed connection"
            }
            val expected = PersonalMediaReference(sha256, bytes)
            // The snapshot is fetched before the transaction, then compared inside it against the
            // local acknowledgement.
            val remote = client.snapshot(expectedOwner)
            withContext(Dispatchers.IO) {
                db.withTransaction {
                    verifyRetainedMediaForRemovalBody(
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

    /**
     * Records the media reference the user wants this song to have, after checking owner,
     * generation and song gate in one transaction.
     */
    suspend fun queueVerifiedMediaReference(
        expectedOwner: String,
        songId: String,
        role: String,
        sha256: String,
        bytes: Long,
        expectedGeneration: String? = null,
    ) {
        mutex.withLock {
            require(role in setOf("audio", "video"))
            val reference = PersonalMediaReference(sha256, bytes)
            withContext(Dispatchers.IO) {
                db.withTransaction {
                    verifiedMediaReference(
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

    suspend fun prepareEnrollment() = action {
        val user = owner()
        requireRestoredOwner(user)
        val remoteAccount = try {
            // Cleared before the request so a promotion preview from an earlier attempt is never
            // reused.
            promotionPreview = null
            client.snapshot(user)
        } catch (error: PersonalSyncException) {
            // Errors other than promotion_required reach action and become the status message.
            if (error.code != "promotion_required") throw error
            // An account awaiting promotion starts from an empty remote library,
            // unless its legacy songs or conflicts need a review first.
            val preview = client.promotionPreview(user)
            val remoteSongs = preview.getAsJsonObject("songs")
            val remoteConflicts = preview.getAsJsonObject("conflicts")
            if (remoteSongs.size() > 0 || remoteConflicts.size() > 0) {
                prepareLegacyReview(user, preview)
                return@action
            }
            promotionPreview = preview
            // An empty remote image stands in for the account, carrying the promotion generation
            // and using the source revision as its revision.
            JsonObject().apply {
                addProperty("generation", preview["generation"].asString)
                add("revision", preview["sourceRevision"])
                add("songs", JsonObject())
                add("tags", JsonObject())
                add("order", JsonArray())
            }
        }
        // The images kept here are what confirmEnrollment compares against before it writes
        // anything.
        previewOwner = user
        previewRemote = remoteAccount
        previewLocal = db.withTransaction { capture.image() }
        val localSongs = previewLocal!!.getAsJsonObject("songs")
        val normalizedRemote = normalize(remoteAccount)
        // Identity review is needed only for ids present both locally and on the server,
        // tombstoned server copies included.
        val reviews = localSongs.keySet()
            .intersect(normalizedRemote.getAsJsonObject("songs").keySet())
            .mapNotNull { localId ->
                // Songs already linked to this account need no identity review.
                val existingLink = dao
                    .shadow("https://sync.pitchplay.example", user, "private", "song", localId)
                if (existingLink != null) return@mapNotNull null
                val local = localSongs.getAsJsonObject(localId)
                val remote = normalizedRemote.getAsJsonObject("songs")
                    .getAsJsonObject(localId)
                // A tombstoned server copy stops the whole preparation, so no link to a removed
                // song can be proposed.
                require(remote.get("tombstone") == null) {
                    "The server copy of '$localId' is removed; review restoring it before linking"
                }
                val link = PersonalIdentityLink.propose(
                    local,
                    remote,
                    previewLocal!!.getAsJsonObject("tags"),
                    normalizedRemote.getAsJsonObject("tags")
                )
                // Labels from both sides share one map; for the same tag id the server label is
                // used.
                val labels = previewLocal!!.getAsJsonObject("tags").entrySet()
                    .plus(normalizedRemote.getAsJsonObject("tags").entrySet())
                    .associate { it.key to it.value.asJsonObject["label"].asString }
                // The raw server song is read for the counts, because normalize does not keep the
                // baseline object.
                val remoteCard = remoteAccount.getAsJsonObject("songs")
                    .getAsJsonObject(localId)
                IdentityReview(
                    id = localId,
                    title = local["title"].asString,
                    fields = reviewFields(
                        base = null,
                        local = link.local,
                        remote = remote,
                        labels = labels
                    ),
                    pairedMarkers = link.markerIds.size,
                    localOnlyMarkers = link.unmatchedLocal,
                    serverOnlyMarkers = link.unmatchedServer,
                    historicalCount = remoteCard.getAsJsonObject("playBaseline")
                        ?.get("count")?.asLong ?: 0L,
                    eventCount = remoteCard.getAsJsonObject("playEvents")?.size() ?: 0
                )
            }
        // The preview describes only what would happen; nothing is sent or written at this step.
        mutableState.value = mutableState.value.copy(
            message = "Review the enrollment list. No library changes have been sent.",
            preview = Preview(
                localSongs.entrySet().associate { it.key to it.value.asJsonObject["title"].asString },
                remoteAccount.getAsJsonObject("songs").entrySet().map {
                    it.value.asJsonObject["title"]?.asString ?: it.key
                },
                promotionPreview != null,
                "Selected local songs will share metadata, lyrics, markers and settings " +
                    "with this account. Existing server songs will be added locally. " +
                    "Choose media transfers separately in Offline media; local file paths stay on this device.",
                reviews
            )
        )
    }
    /**
     * Builds or reuses the legacy migration proposal and publishes it for review. Songs are
     * neither enrolled nor changed here.
     */
    private suspend fun prepareLegacyReview(user: String, source: JsonObject) {
        val key = CloudSyncShadow("https://sync.pitchplay.example", user, "private", "migration", "active")
        val existing = dao.shadow(key.server, user, key.scope, key.entityType, key.entityId)
        val existingJson = existing?.shadowJson?.let { JsonParser.parseString(it).asJsonObject }
        // The stored proposal is reused while the legacy source digest and generation are unchanged
        val reviewJson = if (
            existingJson?.getAsJsonObject("source")?.get("sourceDigest") == source["sourceDigest"] &&
            existingJson?.getAsJsonObject("source")?.get("generation") == source["generation"]
        ) existingJson!! else db.withTransaction {
            // The new proposal is tied to this installation's identity and stored unsubmitted in
            // the same transaction.
            val installationId = dao.ensureIdentity("installation", 0L).uuid
            JsonObject().apply {
                add("source", source.deepCopy())
                add("operation", PersonalSyncLegacy.propose(source, installationId))
                addProperty("submitted", false)
                dao.putShadow(key.copy(shadowJson = toString(), generation = source["generation"].asString))
            }
        }
        
        mutableState.value = mutableState.value.copy(
            legacy = PersonalSyncLegacy.review(
                source,
                reviewJson.getAsJsonObject("operation"),
                reviewJson["submitted"].asBoolean
            ),
            message = "Review the legacy server migration. No local songs will be enrolled or changed by this step.",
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
            // Applies the user's historical counts to the stored proposal.
            val baselined = PersonalSyncLegacy.withBaselines(
                proposal,
                source,
                historicalCounts,
            )
            // Once submitted, the counts can no longer change. Example: a retry with the same
            // counts reproduces the stored proposal and passes; different counts fail.
            require(!shadow["submitted"].asBoolean || baselined == proposal) {
                "This migration was already submitted. Retry its exact reviewed counts first"
            }
            // The proposal is marked submitted before the network call, so a failed promotion
            // still requires the same counts on retry.
            shadow.add("operation", baselined)
            shadow.addProperty("submitted", true)
            dao.putShadow(existing.copy(shadowJson = shadow.toString()))
            mutableState.value = mutableState.value.copy(
                legacy = PersonalSyncLegacy.review(
                    source,
                    baselined,
                    true
                )
            )
            // The promotion must return the same generation and a receipt for this proposal's id
            // before it is recorded as completed.
            val result = client.promote(owner, source["generation"].asString, baselined)
            require(result["generation"] == source["generation"]) { "Server recovery changed during migration" }
            require(result.getAsJsonObject("receipt")["id"] == baselined["id"]) { "Unexpected migration receipt" }
            shadow.add("receipt", result["receipt"])
            shadow.addProperty("completed", true)
            dao.putShadow(existing.copy(shadowJson = shadow.toString()))
            mutableState.value = mutableState.value.copy(
                message = "Server migration completed. Review enrollment next to choose or link this device's songs.",
                legacy = null,
            )
        }
    }

    suspend fun confirmEnrollment(
        selected: Set<String>, identityChoices: Map<String, IdentityChoice>
    ) = action {
        val owner = owner()
        requireRestoredOwner(owner)
        // The preview must have been prepared for the signed-in owner.
        require(previewOwner == owner)
        var remote = previewRemote ?: error("Review enrollment first")
        val reviewedLocal = previewLocal ?: error("Required value was null.")
        val currentLocal = db.withTransaction { capture.image() }
        // Any local edit since the preview makes the user review again.
        require(currentLocal == reviewedLocal) { "The local library changed; review enrollment again" }
        // Every selected id must be a song from the reviewed local image.
        if (selected.any { !reviewedLocal.getAsJsonObject("songs").has(it) }) {
            throw IllegalArgumentException("Failed requirement.")
        }
        val promotion = promotionPreview
        // Without promotion the server's revision and generation must match the reviewed snapshot.
        // With promotion the account is promoted using the previewed source revision.
        if (promotion == null) {
            val current = client.snapshot(owner)
            require(current.get("revision") == remote.get("revision") && current.get("generation") == remote.get("generation")) { "The server library changed; review enrollment again" }
        } else {
            client.promote(owner, promotion.get("generation").asString, JsonObject().apply { addProperty("id", UUID.randomUUID().toString()); add("expectedRevision", promotion.get("sourceRevision")) })
            // After a promotion the fresh server snapshot replaces the reviewed one
            remote = client.snapshot(owner)
        }
        val normalized = normalize(remote)
        // Binding, shadows, identity links and drafts are written in one transaction, so a failure
        // leaves no partial enrollment.
        db.withTransaction { confirmEnrollmentSongs(owner, remote, normalized, selected, identityChoices, reviewedLocal) }
        mutableState.value = mutableState.value.copy(message = "Enrollment saved. Starting private metadata sync.", preview = null)
        // The preview fields are cleared before the first sync so the same preview cannot be
        // confirmed twice.
        previewRemote = null
        previewLocal = null
        promotionPreview = null
        // sync runs under the lock this action already holds; sync itself does not take the mutex.
        sync(owner)
    }


    /**
     * Links a local song to the server song with the same id. It rewrites marker and tag
     * identities, writes the chosen copy locally, and queues a play baseline draft when the chosen
     * count differs from the server's.
     */
    suspend fun linkReviewedSong(
        binding: CloudSyncBinding,
        cloudId: String,
        expectedTargetState: JsonObject,
        remoteImage: JsonObject,
        importTarget: JsonObject,
        choice: IdentityChoice,
    ) {
        require(choice.mode == ReviewMode.MINE || choice.mode == ReviewMode.THEIRS)
        // Only this song is captured, for the identity proposal.
        val localImage = capture.image(setOf(cloudId))
        val local = localImage.getAsJsonObject("songs").getAsJsonObject(cloudId)
        val remote = remoteImage.getAsJsonObject("songs").getAsJsonObject(cloudId)
        val proposal = PersonalIdentityLink.propose(
            local,
            remote,
            localImage.getAsJsonObject("tags"),
            remoteImage.getAsJsonObject("tags"),
        )
        // Work still in progress, and other enabled songs' acknowledged copies, are searched for
        // identities the link would rename.
        val queue = dao.operations(
            binding.server,
            binding.accountId,
            binding.scope,
        )
            .filterNot { it.state == "receipted" || it.state == "superseded" }
        val shadows = dao.shadows(
            binding.server,
            binding.accountId,
            binding.scope,
        )
            .filter { it.entityType == "song" && it.syncEnabled && it.entityId != cloudId }
        // Rebind every marker/tag identity the plan renames, unless pending work still refers to it
        listOf(
            "marker" to proposal.markerIds,
            "tag" to proposal.tagIds,
        ).forEach { (type, mapping) ->
            mapping.forEach { (oldId, finalId) ->
                if (oldId == finalId) return@forEach
                // The search is a plain substring test on the stored JSON, so any mention of the
                // old uuid blocks the rebind.
                val used = queue.any { it.payloadJson.contains(oldId) } ||
                    shadows.any { it.shadowJson?.contains(oldId) == true }
                require(!used) {
                    "This identity is already used by enrolled work; sync and review it before linking"
                }
                // The old identity row must exist, and the rebind must report success, before the
                // link continues.
                val row = checkNotNull(dao.identityByUuid(type, oldId))
                check(dao.rebindReviewedIdentity(type, row.localId, oldId, finalId)) {
                    "A marker or tag identity changed while reviewing; review again"
                }
            }
        }
        // MINE takes the proposal's local copy, THEIRS takes a copy of the server song.
        val merged = if (choice.mode == ReviewMode.MINE) proposal.local else remote.deepCopy()
        val playEvents = importTarget
            .getAsJsonObject("songs")
            .getAsJsonObject(cloudId)
            .getAsJsonObject("playEvents")
            ?.size() ?: 0
        // The play count is the chosen baseline plus the server's play events. Example: baseline
        // 25 and 4 events give 29; the sum must fit in an Int.
        require(choice.historicalCount >= 0 && choice.historicalCount + playEvents <= Int.MAX_VALUE)
        merged.addProperty("playCount", choice.historicalCount + playEvents)
        val remoteTags = remoteImage.getAsJsonObject("tags")
        // Tags are the server's tags plus any reviewed local tag the server does not have.
        val mergedTags = remoteTags.deepCopy()
        expectedTargetState.getAsJsonObject("tags").entrySet()
            .forEach { if (!mergedTags.has(it.key)) mergedTags.add(it.key, it.value) }
        // The identity_link shadow keeps both sides and the choice made.
        val shadow = JsonObject().apply {
            add("local", local)
            add("server", remote)
            addProperty("choice", choice.mode.name)
            addProperty(
                "historicalCount",
                choice.historicalCount,
            )
        }
        dao.putShadow(
            CloudSyncShadow(
                binding.server,
                binding.accountId,
                binding.scope,
                "identity_link",
                cloudId,
                shadow.toString(),
                binding.revision,
                binding.generation,
            ),
        )
        // The existing local row's sort order is kept; the song must exist locally at this point.
        val currentOrder = db.songDao().getById(cloudId)!!.sortOrder
        writeSong(cloudId, merged, mergedTags, currentOrder)
        val target = importTarget.getAsJsonObject("songs").getAsJsonObject(cloudId)
        // A missing baseline count stays an Int, so it never matches and a baseline is always recorded
        val targetCount = target.getAsJsonObject("playBaseline")?.get("count")?.asLong ?: 0
        if (choice.historicalCount == targetCount) return
        // The baseline draft replaces the server's current baseline id. Its import ids are the
        // server's list plus this installation's id without duplicates; freeze later turns it into
        // play.baseline.
        val baselineId = UUID.randomUUID().toString()
        val payload = JsonObject().apply {
            addProperty("kind", "local.baseline")
            addProperty("songId", cloudId)
            addProperty("baselineId", baselineId)
            addProperty("count", choice.historicalCount)
            add(
                "replacesBaselineId",
                target.getAsJsonObject("playBaseline")?.get("baselineId") ?: JsonNull.INSTANCE,
            )
        }
        val importIds = JsonArray()
        (
            (
                target.getAsJsonObject("playBaseline")?.getAsJsonArray("sourceImportIds")
                    ?.map(JsonElement::getAsString) ?: emptyList()
                ) + dao.ensureIdentity("installation", 0L).uuid
            )
            .distinct()
            .forEach(importIds::add)
        payload.add("sourceImportIds", importIds)
        val operation = PersonalSyncCapture.record(
            binding,
            "song",
            cloudId,
            payload,
            dao.nextSequence(binding.server, binding.accountId, binding.scope),
        )
        dao.enqueue(operation)
        dao.markState(operation.operationId, "draft")
    }

    // Compares the server snapshot with the local library and publishes the songs, order and
    // tag differences that need a decision as a review in the state.
    private suspend fun prepareReviewInternal() {
        val owner = owner()
        val b = binding(owner) ?: error("Review enrollment first")
        val remote = client.snapshot(owner)
        val local = db.withTransaction { capture.image() }
        val normalizedRemote = normalize(remote)
        val allSongShadows = dao.shadows(b.server, owner, b.scope).filter { it.entityType == "song" }
        // Only open server conflicts count toward the review.
        val openConflicts = remote.getAsJsonObject("conflicts").entrySet()
            .filter { it.value.asJsonObject["status"]?.asString == "open" }
        val generationChanged = remote["generation"].asString != b.generation
        // Songs in review are server conflicts, local conflicts and songs whose operations need
        // review.
        val operationConflicts = openConflicts.mapNotNullTo(mutableSetOf()) {
            it.value.asJsonObject.getAsJsonObject("operation")?.get("songId")?.asString
        }
        operationConflicts += dao.shadows(b.server, owner, b.scope)
            .filter { it.entityType == "local_conflict" && it.shadowJson != null }
            .map { it.entityId }
        operationConflicts += dao.operations(b.server, owner, b.scope)
            .filter { it.state == "needs_review" && it.entityType in setOf("song", "history") }
            .map { it.entityId }
        val remoteOrder = normalizedRemote.getAsJsonArray("order").map { it.asString }
        // Only songs on the server or enabled locally take part in the order comparison.
        val visibleSongs = remoteOrder.toSet() + allSongShadows.filter { it.syncEnabled }.map { it.entityId }
        val localOrder = local.getAsJsonArray("order").map { it.asString }.filter { it in visibleSongs }
        // Two unions with opposite priority show whether the orders disagree. Example: local [B,
        // A], remote [A, B, C] give [B, A, C] and [A, B, C], so order needs review; local [A, B]
        // gives [A, B, C] twice and needs none.
        val orderPair = (localOrder + remoteOrder).distinct() to (remoteOrder + localOrder).distinct()
        val orderChanged = orderPair.first != orderPair.second ||
            dao.shadow(b.server, owner, b.scope, "order_conflict", "active")?.shadowJson != null
        val titles = (local.getAsJsonObject("songs").entrySet() + normalizedRemote.getAsJsonObject("songs").entrySet())
            .associate { it.key to (it.value.asJsonObject["title"]?.asString ?: it.key) }
        val order = if (orderChanged) OrderReview(
            dao.shadow(b.server, owner, b.scope, "library", "order")?.shadowJson
                ?.let { json -> JsonParser.parseString(json).asJsonArray.map { it.asString } }.orEmpty(),
            orderPair.first, orderPair.second, titles
        ) else null
        // A generation change reviews every shadowed song. Otherwise only conflicted songs are
        // reviewed, none when only the order differs, and all songs when nothing is flagged.
        val songsForReview = if (generationChanged) allSongShadows
        else if (operationConflicts.isNotEmpty()) allSongShadows.filter { it.entityId in operationConflicts }
        else if (orderChanged) emptyList() else allSongShadows
        // The snapshots shown are stored so confirmReview can refuse when either side changes.
        reviewRemote = remote
        reviewLocal = local
        val tagsById = (local.getAsJsonObject("tags").entrySet() + normalizedRemote.getAsJsonObject("tags").entrySet())
            .associate { it.key to it.value.asJsonObject["label"].asString }
        val songs = songsForReview.map { shadow ->
            val id = shadow.entityId
            val localSong = local.getAsJsonObject("songs")[id]?.asJsonObject
            val serverSong = normalizedRemote.getAsJsonObject("songs")[id]?.asJsonObject
            val base = shadow.shadowJson?.let(JsonParser::parseString)?.asJsonObject
            // A tombstoned server copy is passed to reviewFields as absent, so the deletion shows
            // as "Removed on server". The raw server copy stays on the ReviewSong.
            ReviewSong(
                id,
                localSong?.get("title")?.asString ?: serverSong?.get("title")?.asString ?: id,
                reviewFields(base, localSong, serverSong?.takeIf { it["tombstone"] == null || it["tombstone"].isJsonNull }, tagsById),
                localSong, serverSong
            )
        }
        mutableState.value = mutableState.value.copy(
            message = "Choose Mine, Theirs or Merge for each song. Other songs can continue syncing.",
            review = Review(
                songs,
                openConflicts.size,
                generationChanged, AppPreferences.deviceNickname.value,
                "Server revision ${remote["revision"].stringOrNull()?.take(8) ?: "initial"}",
                order
            )
        )
    }


    suspend fun confirmReview(
        choices: Map<String, ReviewSelection>,
        orderChoice: OrderSelection?
    ) = action {
        val owner = owner()
        val serverSnapshot = reviewRemote ?: error("Prepare a review first")
        val localSnapshot = reviewLocal ?: error("Required value was null.")
        // Choices may only name songs listed in the review on screen.
        val reviewedIds = (mutableState.value.review ?: error("Required value was null."))
            .songs.map { it.id }.toSet()
        require(choices.isNotEmpty() || orderChoice != null)
        require(choices.keys.all { it in reviewedIds })
        val orderReview = state.value.review?.order
        // A chosen order must contain each reviewed id exactly once. Example: local [B, A, C],
        // server [A, B, C] accept [A, C, B] but not [A, B].
        val resolvedOrder = if (orderChoice == null) null else {
            val value = orderReview ?: error("Required value was null.")
            val merged = when (orderChoice.mode) {
                ReviewMode.MINE -> value.local
                ReviewMode.THEIRS -> value.server
                ReviewMode.MERGE -> orderChoice.merged
            }
            require(merged.size == merged.toSet().size &&
                merged.toSet() == (value.local + value.server).toSet()
            ) { "Merged order must include every reviewed song exactly once" }
            merged
        }
        // The server must be at the reviewed generation and revision before anything is resolved.
        var currentServer = client.snapshot(owner)
        require(
            currentServer["generation"] == serverSnapshot["generation"] &&
                currentServer["revision"] == serverSnapshot["revision"]
        ) { "The server changed; review again" }
        val currentLocal = db.withTransaction {
            capture.image()
        }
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
            // Conflicts for songs without a choice are skipped, and order conflicts are skipped
            // when no order was chosen. A conflict with no song id and another kind is still
            // resolved.
            if (songId != null && songId !in choices) continue
            if (songId == null && operation?.get("kind")?.asString == "library.order" && orderChoice == null) continue
            val binding = binding(owner) ?: error("Required value was null.")
            // The resolution is based on the server's current generation and revision, which may
            // have moved after earlier resolutions in this loop.
            val serverBinding = binding.copy(
                generation = currentServer["generation"].asString,
                revision = currentServer["revision"].stringOrNull()
            )
            val envelope = op("conflict.resolve", serverBinding)
            envelope.addProperty("conflictId", conflictId)
            envelope.addProperty("expectedRevision", serverBinding.revision)
            envelope.add("changes", JsonObject())
            // The resolution is recorded in the outbox before the post, so its id and digest exist
            // locally when the receipt comes back.
            val response = db.withTransaction {
                recordConflictResolution(
                    serverBinding,
                    conflictId,
                    envelope,
                    owner
                )
            }
            val generation = serverBinding.generation ?: error("Required value was null.")
            val body = client.post(owner, generation, envelope)
            // The response must keep the reviewed generation and carry a receipt for the recorded
            // operation.
            require(body["generation"] == serverSnapshot["generation"]) {
                "Server recovery changed during review"
            }
            val receipt = body.getAsJsonObject("receipt")
            require(receipt["id"].asString == response.operationId)
            check(dao.markReceipted(response.operationId, response.payloadDigest, receipt.toString()) == 1)
            // After each resolution the server must be exactly at the revision the post returned;
            // any other write in between makes the user review again.
            currentServer = client.snapshot(owner)
            require(currentServer["generation"] == serverSnapshot["generation"] &&
                currentServer["revision"] == body["revision"]
            ) { "The server changed while resolving; review again" }
        }
        val normalizedServer = normalize(currentServer)
        // The choices are applied against the final server snapshot in one transaction.
        db.withTransaction {
            applyReview(
                localSnapshot,
                owner,
                choices,
                currentServer,
                normalizedServer,
                resolvedOrder,
                orderChoice
            )
        }
        reviewRemote = null
        reviewLocal = null
        // After a confirmed review the scheduler gets null as its block reason.
        scheduling?.block(null)
        mutableState.value = mutableState.value.copy(
            message = "Reviewed choices are saved. Sync now sends new changes against the reviewed server state; local media files remain intact.",
            conflicts = 0,
            review = null
        )
        refreshRows(owner)
    }

    suspend fun loadHistory(songId: String, older: Boolean = false) = action {
        val user = owner(); requireRestoredOwner(user)
        val current = state.value.history?.takeIf { it.songId == songId }
        // Asking for older entries without a cursor ends the action without changing state.
        val cursor = if (older) current?.next ?: return@action else null
        val root = client.history(user, cursor)
        val checked = binding(user) ?: error("Review private enrollment before browsing history")
        // History is browsed only within the bound generation.
        require(root["generation"].asString == checked.generation) { "Review server recovery before browsing current history" }
        val entries = root.getAsJsonArray("entries").map { it.asJsonObject.let { r -> HistoryEntry(r["revision"].asString, r["committedAt"].asString, r["reviewable"].asBoolean) } }
        mutableState.value = state.value.copy(
            message = "Choose a version to inspect. Browsing does not change your library.",
            history = History(songId, (if (older) current!!.entries else emptyList()) + entries, stringOrNull(root["next"]))
        )
    }

    suspend fun inspectHistory(revision: String) = action {
        val user = owner(); requireRestoredOwner(user)
        val history = checkNotNull(state.value.history)
        // The detail must belong to the bound generation before undo is offered.
        val row = client.historyDetail(user, revision, history.songId)
        val generation = row["generation"].asString
        require(generation == binding(user)?.generation) { "Review server recovery before undo" }
        val bound = checkNotNull(binding(user))
        // Acknowledged tag labels are attached, or an empty object when none are stored, so tag
        // ids in the detail can be shown by name.
        row.add("tagLabels", dao.shadow(bound.server, user, bound.scope, "library", "tags")?.shadowJson?.let(JsonParser::parseString) ?: JsonObject())
        historyLocal = null
        mutableState.value = state.value.copy(history = history.copy(detail = row), message = "Inspect this version and select the fields to restore. Audio and video bytes are not restored by text undo.")
    }


    suspend fun previewHistoryUndo(fields: Set<String>) = action {
        val owner = owner()
        requireRestoredOwner(owner)
        val history = checkNotNull(state.value.history)
        val detail = checkNotNull(history.detail)
        require(fields.isNotEmpty())
        // Every requested field must be one the detail lists.
        require(fields.all { detail.getAsJsonObject("fields").has(it) })
        val binding = checkNotNull(binding(owner))
        val generation = checkNotNull(binding.generation)
        val body =
            JsonObject().apply {
                add("revision", detail["revision"])
                addProperty("songId", history.songId)
                // Fields are sent sorted, so the same selection always builds the same request
                // body.
                add("fields", JsonArray().also { array -> fields.sorted().forEach(array::add) })
            }
        val preview = client.historyPreview(owner, generation, body)
        require(preview["generation"].asString == binding.generation)
        // The local image taken here is what confirmHistoryUndo compares against.
        historyLocal = db.withTransaction { capture.image() }
        preview.add("currentLocal", historyLocal!!.getAsJsonObject("songs")[history.songId])
        mutableState.value =
            state.value.copy(
                message = "Review these changes before creating a new undo revision.",
                history = history.copy(preview = preview),
            )
    }

    suspend fun confirmHistoryUndo() = action {
        val owner = owner()
        requireRestoredOwner(owner)
        val history = checkNotNull(state.value.history)
        val preview = checkNotNull(history.preview)
        // The checks and the queued undo share one transaction, so a failed check writes nothing.
        db.withTransaction { confirmHistoryUndo(owner, preview, history) }
        historyLocal = null
        mutableState.value =
            state.value.copy(
                history = history.copy(preview = null),
                message = "Reviewed undo queued for automatic sync or Sync now. Newer edits remain protected.",
            )
    }

    /**
     * Archives are the backup_review shadows with content, under bindings whose scope starts with
     * "restore-review:".
     */
    private suspend fun archiveRecords(): List<CloudSyncShadow> =
        dao.bindings()
            .filter { it.scope.startsWith("restore-review:") }
            .flatMap { dao.shadows(it.server, it.accountId, it.scope) }
            .filter { it.entityType == "backup_review" && it.shadowJson != null }

    /**
     * The owners of an archive are the account ids of its bindings for this server and the private
     * scope.
     */
    private fun archiveOwners(archive: JsonObject): Set<String> =
        archive.getAsJsonArray("bindings")
            .map { it.asJsonObject }
            .filter { it["server"].asString == SERVER && it["scope"].asString == PRIVATE }
            .map { it["accountId"].asString }
            .toSet()

    /**
     * With no archives the check passes, because all on an empty set is true. Example: archive
     * owners {u1} with u2 signed in fail.
     */
    private suspend fun requireRestoredOwner(user: String) {
        val owners =
            archiveRecords()
                .flatMap { archiveOwners(JsonParser.parseString(it.shadowJson).asJsonObject) }
                .toSet()
        require(owners.all { it == user }) { "Restored private history belongs to another account. Sign in as its original owner before uploading this library" }
    }


    suspend fun prepareRestoreActivation(manifestId: String) {
        action {
            val user = owner()
            requireRestoredOwner(user)
            // Exactly one archive must have this manifest id; none or several throw.
            val shadow = archiveRecords().single { it.entityId == manifestId }
            val shadowJson = JsonParser.parseString(shadow.shadowJson).asJsonObject
            // The archive must hold exactly one private binding for the signed-in account.
            val privateBinding = shadowJson.getAsJsonArray("bindings").map { it.asJsonObject }
                .singleOrNull {
                    it["server"].asString == "https://sync.pitchplay.example" &&
                        it["accountId"].asString == user && it["scope"].asString == "private"
                }
                ?: error("This archive has no private enrollment for the signed-in account. Review normal enrollment instead")
            val snapshot = client.snapshot(user)
            val local = db.withTransaction { capture.image() }
            // Only archived song shadows of this account that still exist locally are offered.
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
            restoreLocal = local
            restoreRecord = shadow
            mutableState.value = mutableState.value.copy(
                message = "Choose restored songs to reconcile. Archived requests stay archived; none will be replayed as transport requests.",
                restore = RestoreReview(
                    // Archived operations that never reached a final state.
                    manifestId, songs, shadowJson.getAsJsonArray("operations").count {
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
            // At least one song must be chosen, all from the offered list.
            require(selected.isNotEmpty() && selected.all { review.songs.containsKey(it) })
            val record = restoreRecord ?: error("Required value was null.")
            // The stored archive row must still equal the one reviewed.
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
            // The scheduler is blocked for review afterwards. The review prepared next lists the
            // restored songs, because applyConfirm gives each one a local_conflict row.
            db.withTransaction { applyConfirm(user, selectedBinding, payload, selected) }
            scheduling?.block("review")
            restoreRecord = null
            restoreLocal = null
            mutableState.value = mutableState.value.copy(restore = null)
            prepareReviewInternal()
        }
    }

    /**
     * Writes enrollment rows for the selected songs and the server library. It assumes a
     * transaction started by the caller.
     */
    private suspend fun confirmEnrollmentSongs(
        user: String,
        remote: JsonObject,
        normalized: JsonObject,
        selected: Set<String>,
        identityChoices: Map<String, IdentityChoice>,
        local: JsonObject,
    ) {
        var binding = this.binding(user)
            ?: CloudSyncBinding("https://sync.pitchplay.example", user, "private")
        // An existing enrollment must be at the snapshot's revision and generation; otherwise the
        // user syncs or reconciles first.
        if (binding.generation != null &&
            binding.revision != stringOrNull(remote["revision"])
        ) {
            throw IllegalArgumentException("Sync existing enrollment before adding songs from a changed server snapshot")
        }
        if (binding.generation != null && binding.generation != remote["generation"].asString) {
            throw IllegalArgumentException("Server recovery requires reconciliation before enrollment")
        }
        binding = binding.copy(
            generation = remote["generation"].asString,
            revision = stringOrNull(remote["revision"]),
        )
        dao.putBinding(binding)
        val songs = normalized.getAsJsonObject("songs")
        // A selected song that exists on the server and has no shadow needs an explicit identity
        // choice and is linked first.
        selected.forEach { id ->
            val existing = dao.shadow(binding.server, user, binding.scope, "song", id)
            if (existing == null && songs.has(id)) {
                val choice = identityChoices[id] ?: error("Explicitly review the identity and values for '$id' before linking")
                linkReviewedSong(binding, id, local, normalized, remote, choice)
            }
            // An existing shadow is re-enabled. A new one stores the server copy, or null for a
            // song only this device has.
            if (existing != null) dao.putShadow(existing.copy(syncEnabled = true))
            else dao.putShadow(
                CloudSyncShadow(
                    binding.server,
                    user,
                    binding.scope,
                    "song",
                    id,
                    songs.get(id)?.toString(),
                    binding.revision,
                    binding.generation,
                    syncEnabled = true,
                ),
            )
            // Every selected song gets a draft, so the first sync diffs it against its shadow.
            draft(binding, id)
        }
        // Songs present on the server but absent locally are recorded as dirty shadows without a payload.
        songs.keySet().filterNot { local.getAsJsonObject("songs").has(it) }.forEach { id ->
            dao.putShadow(
                CloudSyncShadow(
                    binding.server,
                    user,
                    binding.scope,
                    "song",
                    id,
                    null,
                    binding.revision,
                    binding.generation,
                    syncEnabled = true,
                ),
            )
        }
        // The server's tags and order become the acknowledged base for the first freeze.
        dao.putShadow(
            CloudSyncShadow(
                binding.server,
                user,
                binding.scope,
                "library",
                "tags",
                normalized.get("tags").toString(),
                binding.revision,
                binding.generation,
            ),
        )
        dao.putShadow(
            CloudSyncShadow(
                binding.server,
                user,
                binding.scope,
                "library",
                "order",
                normalized.get("order").toString(),
                binding.revision,
                binding.generation,
            ),
        )
    }
    private suspend fun confirmHistoryUndo(
        user: String,
        preview: JsonObject,
        history: History
    ) {
        val binding = binding(user) ?: error("Required value was null.")
        // The preview must match the binding's generation and base revision, and the local image
        // must be unchanged since the preview.
        require(
            binding.generation == preview["generation"].asString &&
                binding.revision == preview["base"].stringOrNull()
        ) {
            "Sync the current library and refresh this history preview before undo"
        }
        require(capture.image() == historyLocal) {
            "Local edits changed during history review; sync and preview again"
        }
        val song = dao.shadow(binding.server, user, binding.scope, "song", history.songId)
        require(song?.syncEnabled == true) { "Enable this song before undo" }
        // Undo runs alone: no unfinished operations and no flight may exist.
        require(
            dao.operations(binding.server, user, binding.scope)
                .none { it.state !in setOf("receipted", "superseded") } &&
                dao.shadow(binding.server, user, binding.scope, "flight", "active")?.shadowJson == null
        ) { "Sync or review existing local changes before undo; they will not be overwritten" }
        // The payload copies base, revision, songId, fields and reviewDigest from the preview.
        val operation = PersonalSyncCapture.record(
            binding,
            "history",
            history.songId,
            JsonObject().apply {
                addProperty("id", UUID.randomUUID().toString())
                listOf("base", "revision", "songId", "fields", "reviewDigest").forEach { add(it, preview[it]) }
            },
            dao.nextSequence(binding.server, user, binding.scope)
        )
        dao.enqueue(operation)
        // A flight holding only this operation is written, so the next sync sends it without
        // calling freeze.
        dao.putShadow(
            CloudSyncShadow(
                binding.server,
                user,
                binding.scope,
                "flight",
                "active",
                JsonObject()
                    .also {
                        it.add("local", historyLocal)
                        it.add("operationIds", JsonArray().also { values -> values.add(operation.operationId) })
                    }.toString(),
                binding.revision,
                binding.generation
            )
        )
    }
    /**
     * Queues adoption of a catalog preview for one song as a single-operation flight, after
     * checking owner, generation and base revision and that no other work is pending.
     */
    internal suspend fun catalogAdoptionSong(
        expectedOwner: String,
        expectedGeneration: String,
        preview: JsonObject,
        songId: String?
    ) {
        check(owner() == expectedOwner) { "Library owner changed" }
        val binding = checkNotNull(binding(expectedOwner)) {
            "Review private library enrollment first"
        }
        check(
            binding.generation == expectedGeneration &&
                stringOrNull(preview["base"]) == binding.revision
        ) { "The private library changed; refresh the catalog preview" }
        val operations = dao.operations(binding.server, expectedOwner, binding.scope)
        check(operations.all { it.state in setOf("receipted", "superseded") }) {
            "Sync or review pending local changes before adopting catalog changes"
        }
        val flight = dao.shadow(binding.server, expectedOwner, binding.scope, "flight", "active")
        check(flight?.shadowJson == null) { "Finish the current private sync first" }
        val gate = dao.shadow(binding.server, expectedOwner, binding.scope, "song", songId!!)
        // A song not yet enrolled may be adopted only if no local row has its id; it then gets a
        // new enabled shadow.
        if (gate == null) {
            check(db.songDao().getById(songId) == null) {
                "Review the existing local song identity before adopting this catalog song"
            }
            dao.putShadow(
                CloudSyncShadow(
                    binding.server,
                    expectedOwner,
                    binding.scope,
                    "song",
                    songId,
                    null,
                    binding.revision,
                    binding.generation,
                    syncEnabled = true
                )
            )
        } else {
            check(gate.syncEnabled) { "Enable this song before adopting catalog changes" }
        }
        // The flight's local image is captured before the operation is queued.
        val local = capture.image()
        val payload = preview.deepCopy()
        payload.addProperty("id", UUID.randomUUID().toString())
        payload.addProperty("kind", "catalog.adopt")
        val operation = PersonalSyncCapture.record(
            binding,
            "song",
            songId,
            payload,
            dao.nextSequence(binding.server, expectedOwner, binding.scope)
        ).also { dao.enqueue(it) }
        dao.putShadow(
            CloudSyncShadow(
                binding.server,
                expectedOwner,
                binding.scope,
                "flight",
                "active",
                JsonObject().also {
                    it.add("local", local)
                    it.add("operationIds", JsonArray().also { ids -> ids.add(operation.operationId) })
                }.toString(),
                binding.revision,
                binding.generation
            )
        )
    }
    private suspend fun verifiedMediaReference(
        expectedOwner: String,
        expectedGeneration: String?,
        songId: String,
        role: String,
        reference: PersonalMediaReference
    ) {
        check(owner() == expectedOwner) { "Library owner changed" }
        val binding = checkNotNull(binding(expectedOwner))
        // The generation is checked only when the caller gives one.
        if (expectedGeneration != null) {
            check(binding.generation == expectedGeneration) {
                "Server recovery changed the upload generation"
            }
        }
        check(db.songDao().getById(songId) != null)
        val gate = dao.shadow(binding.server, expectedOwner, binding.scope, "song", songId)
        // The song must exist locally and have sync enabled.
        check(gate?.syncEnabled == true) { "Enable this song before sharing media" }
        // The media_desired write is bracketed by capture.before and capture.after for this song.
        val tail = capture.before(setOf(songId))
        dao.putShadow(
            CloudSyncShadow(
                binding.server,
                expectedOwner,
                binding.scope,
                "media_desired",
                "$songId/$role",
                reference.json().toString()
            )
        )
        capture.after(tail)
    }
    private suspend fun attachDownloadedMediaRows(
        expectedOwner: String,
        expectedGeneration: String?,
        songId: String,
        role: String,
        ref: PersonalMediaReference,
        path: String
    ) {
        check(owner() == expectedOwner) { "Library owner changed" }
        // Generation and song gate are checked only when the caller gives a generation.
        expectedGeneration?.let { oldGeneration ->
            val binding = binding(expectedOwner) ?: error("Required value was null.")
            check(binding.generation == oldGeneration) { "Server generation changed" }
            val shadow = dao.shadow(binding.server, expectedOwner, binding.scope, "song", songId)
            check(shadow?.syncEnabled == true) { "Song sync is paused" }
        }
        // The server reference comes from the song shadow and must match the reference being
        // attached.
        check(serverMediaReferences(songId)[role] == ref) {
            "The server media changed; download its current version"
        }
        val file = File(path)
        // The file must exist with exactly the expected byte count.
        require(file.isFile && file.length() == ref.bytes)
        val song: Song = db.songDao().getById(songId) ?: error("Required value was null.")
        db.songDao().upsert(
            if (role == "audio") {
                song.copy(audioPath = path)
            } else {
                song.copy(videoPath = path)
            }
        )
    }
    private suspend fun verifyRetainedMediaForRemovalBody(
        expectedOwner: String,
        remote: JsonObject,
        expectedGeneration: String,
        songId: String,
        role: String,
        expected: PersonalMediaReference,
    ) {
        check(owner() == expectedOwner) { "Library owner changed" }
        val b = checkNotNull(binding(expectedOwner))
        val generation = remote["generation"]?.asString
        // A generation mismatch on either side flags recovery in the UI and throws, so the local
        // download is kept.
        if (generation != expectedGeneration || b.generation != expectedGeneration) {
            mutableState.value = state.value.copy(
                message = "The server was recovered. Review synchronization before removing downloads.",
                recoveryRequired = true,
            )
            error("The server generation changed; the local download was kept.")
        }
        val shadow = dao.shadow(b.server, expectedOwner, b.scope, "song", songId)
        check(shadow?.generation == expectedGeneration) {
            "The local acknowledgement is from an older generation"
        }
        // Both the local acknowledgement and the live server copy must name exactly the expected
        // reference. A tombstoned server song gives null and fails.
        val local = shadow?.shadowJson?.let {
            PersonalMediaReference.fromJson(JsonParser.parseString(it).asJsonObject[role])
        }
        val serverRow = remote.getAsJsonObject("songs")?.getAsJsonObject(songId)
        val server = serverRow?.let { value ->
            val deleted = value["tombstone"]?.let { !it.isJsonNull } == true
            if (deleted) null else PersonalMediaReference.fromJson(value[role])
        }
        check(server == expected && local == expected) {
            "The server no longer acknowledges these exact bytes. The local file was kept."
        }
    }
    private suspend fun setSongEnabledBody(user: String, id: String, enabled: Boolean) {
        val b = binding(user) ?: error("Review enrollment first")
        val s = dao.shadow(b.server, user, b.scope, "song", id) ?: error("Song is not enrolled")
        dao.putShadow(s.copy(syncEnabled = enabled))
        // Pausing only clears the flag. Enabling also drafts the song so freeze diffs it at the
        // next sync.
        if (enabled) draft(b, id)
    }
    private suspend fun syncInBackgroundBody(
        user: String,
        guard: () -> Unit
    ) {
        // The guard runs once here and again inside sync, before any request.
        guard(); sync(user, guard)
    }
    // Records a conflict resolution in the outbox before it is posted.
    private suspend fun recordConflictResolution(
        binding: CloudSyncBinding,
        conflictId: String?,
        payload: JsonObject,
        user: String,
    ): CloudSyncOperation {
        // The operation uses entity type "review" and the conflict id, and stays in the state
        // PersonalSyncCapture.record gives it.
        val sequence = dao.nextSequence(binding.server, user, binding.scope)
        val operation = PersonalSyncCapture.record(
            binding,
            "review",
            conflictId!!,
            payload,
            sequence,
        )
        dao.enqueue(operation)
        return operation
    }

    // Writes the selected songs of a restored archive back under review.
    private suspend fun applyConfirm(user: String, source: JsonObject, archive: JsonObject, selected: Set<String>) {
        // The local image must equal the one shown in the restore review.
        require(capture.image() == restoreLocal) {
            "Local edits changed during restore review; review again"
        }
        // A missing binding is created from the archive's binding generation and revision.
        val binding = this.binding(user) ?: CloudSyncBinding("https://sync.pitchplay.example", user, "private", stringOrNull(source["generation"]), stringOrNull(source["revision"]))
        dao.putBinding(binding)
        // Only archived rows of this server, account and scope are used.
        val live = archive.getAsJsonArray("shadows").map { it.asJsonObject }.filter {
            it["server"].asString == binding.server && it["accountId"].asString == user && it["scope"].asString == binding.scope
        }
        for (songId in selected) {
            val songShadowJson = live.singleOrNull {
                it["entityType"].asString == "song" && it["entityId"].asString == songId
            }
            val songShadow = stringOrNull(songShadowJson?.get("shadowJson"))
            val markerRecord = songShadow?.let(JsonParser::parseString)?.asJsonObject
                ?.getAsJsonObject("markers")
                ?.keySet()
                .orEmpty()
            // Every restored marker that is already linked locally must belong to this song.
            for (markerUuid in markerRecord) {
                val identity = dao.identityByUuid("marker", markerUuid)
                require(identity == null || db.jumpPointDao().getForSong(songId).any { marker -> marker.id == identity.localId }) { "A restored marker identity maps to another song; review identity linking first" }
            }
            val existing = dao.shadow(binding.server, user, binding.scope, "song", songId)
            // Keeps the other fields of an existing row and pauses it until the review is applied.
            dao.putShadow((existing ?: CloudSyncShadow(binding.server, user, binding.scope, "song", songId)).copy(shadowJson = songShadow, revision = stringOrNull(songShadowJson?.get("revision")), generation = stringOrNull(songShadowJson?.get("generation")), syncEnabled = false))
            // The local_conflict row carries "restored": true, so applyReview re-enables the song
            // once it is reviewed.
            dao.putShadow(CloudSyncShadow(binding.server, user, binding.scope, "local_conflict", songId, JsonObject().apply { addProperty("restored", true) }.toString(), binding.revision, binding.generation))
            // Restored plays combine the archived song's events with plays from archived
            // operations. Example: {e1}, a local.play e2 and play.events {e3, e4} give {e1, e2,
            // e3, e4}.
            val merged = songShadow?.let(JsonParser::parseString)?.asJsonObject
                ?.getAsJsonObject("playEvents")?.deepCopy() ?: JsonObject()
            for (operationJson in archive.getAsJsonArray("operations").map { it.asJsonObject }.filter {
                it["entityId"].asString == songId && it["accountId"].asString == user && it["scope"].asString == binding.scope
            }) {
                val payload = JsonParser.parseString(operationJson["payloadJson"].asString).asJsonObject
                when (payload["kind"]?.asString) {
                    "local.play" -> merged.add(payload["eventId"].asString, payload["at"])
                    "play.events" -> payload.getAsJsonObject("events").entrySet().forEach { (id, timestamp) -> merged.add(id, timestamp) }
                }
            }
            dao.putShadow(CloudSyncShadow(binding.server, user, binding.scope, "restored_plays", songId, merged.toString(), binding.revision, binding.generation))
        }
    }

    /**
     * Applies reviewed choices in one transaction: each chosen song is written locally and rebased on
     * the current server copy, a song whose result differs from the server gets a reviewed draft for
     * the next sync, restored plays are queued once, and a chosen order replaces the order conflict.
     */
    private suspend fun applyReview(
        local: JsonObject,
        owner: String,
        choices: Map<String, ReviewSelection>,
        server: JsonObject,
        normalizedServer: JsonObject,
        resolvedOrder: List<String>?,
        orderChoice: OrderSelection?,
    ) {
        val bound = checkNotNull(binding(owner))
        val generation = server["generation"].asString
        val revision = server["revision"].stringOrNull()
        // After a generation change, unfinished operations from older generations are superseded.
        // The flight row is then rewritten from its key fields only.
        if (bound.generation != generation) {
            // Requests of the recovered generation stay archived; new ones are drafted below.
            dao.operations(bound.server, owner, bound.scope)
                .filter { it.generation != generation && it.state !in setOf("receipted", "superseded") }
                .forEach { dao.markState(it.operationId, "superseded") }
            dao.putShadow(CloudSyncShadow(bound.server, owner, bound.scope, "flight", "active"))
        }
        val binding = bound.copy(generation = generation, revision = revision)
        dao.putBinding(binding)
        val serverSongs = normalizedServer.getAsJsonObject("songs")
        // Local tags overlaid with the server's tags give each label writeSong may need.
        val tags = local.getAsJsonObject("tags").deepCopy()
        normalizedServer.getAsJsonObject("tags").entrySet().forEach { tags.add(it.key, it.value) }
        choices.forEach { (songId, selection) ->
            val serverSong = serverSongs[songId]?.asJsonObject?.takeIf { it["tombstone"] == null }
            val chosen = chooseSong(local.getAsJsonObject("songs")[songId]?.asJsonObject, serverSongs[songId]?.asJsonObject, selection)
            // The position, the current local order length, is used only when the song has no
            // local row yet.
            writeSong(songId, chosen, tags, local.getAsJsonArray("order").size().toLong())
            val conflict = dao.shadow(binding.server, owner, binding.scope, "local_conflict", songId)
            // A restored song is re-enabled once reviewed, and its conflict row is emptied.
            val restored = conflict?.shadowJson?.let { JsonParser.parseString(it).asJsonObject["restored"]?.asBoolean } == true
            val shadow = dao.shadow(binding.server, owner, binding.scope, "song", songId)
                ?: CloudSyncShadow(binding.server, owner, binding.scope, "song", songId, syncEnabled = true)
            dao.putShadow(shadow.copy(shadowJson = serverSong?.toString(), revision = revision, generation = generation, syncEnabled = shadow.syncEnabled || restored))
            conflict?.let { dao.putShadow(it.copy(shadowJson = null)) }
            // Operations parked in needs_review for this song are superseded.
            dao.operations(binding.server, owner, binding.scope)
                .filter { it.entityId == songId && it.state == "needs_review" }
                .forEach { dao.markState(it.operationId, "superseded") }
            // Restored plays the server does not know yet are recorded again as local playbacks,
            // then the row is emptied so they are replayed only once.
            dao.shadow(binding.server, owner, binding.scope, "restored_plays", songId)?.let { plays ->
                val known = serverSong?.getAsJsonObject("playEvents") ?: JsonObject()
                plays.shadowJson?.let { JsonParser.parseString(it).asJsonObject.entrySet() }.orEmpty()
                    .filter { !known.has(it.key) }
                    .forEach { capture.recordPlayback(songId, it.value.asLong, it.key) }
                dao.putShadow(plays.copy(shadowJson = null))
            }
            // When the written result differs from the server copy, a draft makes the next freeze
            // send the difference.
            if (chosen != serverSong) draft(binding, songId)
        }
        if (resolvedOrder != null && orderChoice != null) {
            resolvedOrder.forEachIndexed { index, id -> db.songDao().updateSortOrder(id, index.toLong()) }
            dao.shadow(binding.server, owner, binding.scope, "order_conflict", "active")?.let { dao.putShadow(it.copy(shadowJson = null)) }
            // The chosen order becomes a local.order draft only when it differs from the server
            // order, and freeze reads its songIds.
            if (resolvedOrder != normalizedServer.getAsJsonArray("order").map { it.asString }) {
                val payload = JsonObject().apply {
                    addProperty("kind", "local.order")
                    add("songIds", JsonArray().also { ids -> resolvedOrder.forEach(ids::add) })
                }
                val operation = PersonalSyncCapture.record(binding, "library", "order", payload, dao.nextSequence(binding.server, owner, binding.scope))
                dao.enqueue(operation)
                dao.markState(operation.operationId, "draft")
            }
        }
    }

    /** The server's current audio and video references for a song of the bound library. */
    internal suspend fun serverMediaReferences(songId: String): Map<String, PersonalMediaReference> {
        // An empty map is returned with no bound user or no acknowledged server copy. A role
        // without a parsable reference is left out.
        val owner = accounts.state.value.boundUserId ?: return emptyMap()
        val shadow = dao.shadow(PersonalSyncCapture.SERVER, owner, PersonalSyncCapture.SCOPE, "song", songId)?.shadowJson
            ?: return emptyMap()
        val song = JsonParser.parseString(shadow).asJsonObject
        return listOf("audio", "video").mapNotNull { role -> PersonalMediaReference.fromJson(song[role])?.let { role to it } }.toMap()
    }
}

/**
 * SERVER holds the same server string the rest of the file writes inline. PRIVATE is the private
 * scope name, and archiveOwners uses both.
 */
private const val SERVER = "https://sync.pitchplay.example"
private const val PRIVATE = "private"
