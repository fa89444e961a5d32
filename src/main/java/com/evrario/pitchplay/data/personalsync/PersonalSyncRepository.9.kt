package com.evrario.pitchplay.data.personalsync

import android.content.Context
import androidx.room.withTransaction
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import kotlinx.coroutines.flow.MutableStateFlow

class PersonalSyncRepository private constructor(
    context: Context,
    private val client: PersonalSyncClient
) {
    private val app = context.applicationContext
    private val db = PitchPlayDatabase.getInstance(app)

    // Local library snapshot taken for the current enrollment preview.
    private var previewLocal: JsonObject? = null
    private var previewRemote: JsonObject? = null
    private var promotionPreview: JsonObject? = null
    // Owner the current preview was built for.
    private var previewOwner: String? = null

    private val mutableState = MutableStateFlow<State>(State.Locked().withFoundation())

    suspend fun prepareEnrollment() = action {
        val user = owner()
        requireRestoredOwner(user)
        val remoteAccount = try {
            // Cleared first so a promotion preview from an earlier call cannot flag this preview
            // as a promotion.
            promotionPreview = null
            client.snapshot(user)
        } catch (error: PersonalSyncException) {
            // Only a pending promotion is recovered here; any other sync error ends preparation.
            if (error.code != "promotion_required") throw error
            // An account awaiting promotion starts from an empty remote library,
            // unless its legacy songs or conflicts need a review first.
            val preview = client.promotionPreview(user)
            val remoteSongs = preview.getAsJsonObject("songs")
            val remoteConflicts = preview.getAsJsonObject("conflicts")
            // Legacy songs or conflicts hand off to the legacy review and return, leaving the
            // preview owner, remote copy and state unchanged.
            if (remoteSongs.size() > 0 || remoteConflicts.size() > 0) {
                prepareLegacyReview(user, preview)
                return@action
            }
            promotionPreview = preview
            JsonObject().apply {
                addProperty("generation", preview["generation"].asString)
                add("revision", preview["sourceRevision"])
                add("songs", JsonObject())
                add("tags", JsonObject())
                add("order", JsonArray())
            }
        }
        previewOwner = user
        previewRemote = remoteAccount
        // Read in one transaction so songs and tags come from the same local state.
        previewLocal = db.withTransaction { localEnrollmentPreview() }
        val localSongs = previewLocal!!.getAsJsonObject("songs")
        val normalizedRemote = normalize(remoteAccount)
        // Only ids present both locally and on the server need an identity review.
        val reviews = localSongs.keySet()
            .intersect(normalizedRemote.getAsJsonObject("songs").keySet())
            .mapNotNull { localId ->
                // Songs already linked to this account need no identity review.
                val existingLink = getDao()
                    .shadow("https://sync.pitchplay.example", user, "private", "song", localId)
                if (existingLink != null) return@mapNotNull null
                val local = localSongs.getAsJsonObject(localId)
                val remote = normalizedRemote.getAsJsonObject("songs")
                    .getAsJsonObject(localId)
                // One removed server copy among the shared ids fails the whole preparation.
                require(remote.get("tombstone") == null) {
                    "The server copy of '$localId' is removed; review restoring it before linking"
                }
                val link = PersonalIdentityLink.propose(
                    local,
                    remote,
                    previewLocal!!.getAsJsonObject("tags"),
                    normalizedRemote.getAsJsonObject("tags")
                )
                // When both sides use the same tag key, the server label wins because later
                // entries overwrite earlier ones.
                val labels = previewLocal!!.getAsJsonObject("tags").entrySet()
                    .plus(normalizedRemote.getAsJsonObject("tags").entrySet())
                    .associate { it.key to it.value.asJsonObject["label"].asString }
                // Play counts come from the raw server card, not the normalized copy; a missing
                // baseline or event list counts as zero.
                val remoteCard = remoteAccount.getAsJsonObject("songs")
                    .getAsJsonObject(localId)
                IdentityReview(
                    localSongId = localId,
                    localTitle = local["title"].asString,
                    fields = reviewFields(
                        currentLocal = null,
                        proposedLocal = link.local,
                        remote = remote,
                        trackLabels = labels
                    ),
                    sharedReferences = link.markerIds.size,
                    unmatchedLocal = link.unmatchedLocal,
                    unmatchedServer = link.unmatchedServer,
                    localPlayEvents = remoteCard.getAsJsonObject("playBaseline")
                        ?.get("count")?.asLong ?: 0L,
                    remotePlayEvents = remoteCard.getAsJsonObject("playEvents")?.size() ?: 0
                )
            }
        mutableState.value = mutableState.value.copy(
            message = "Review the enrollment list. No library changes have been sent.",
            preview = Preview(
                localSongs.entrySet().associate { it.key to it.value.asJsonObject["title"].asString },
                remoteAccount.getAsJsonObject("songs").entrySet().map {
                    // Untitled server songs are listed by their id.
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
}
