package com.evrario.pitchplay.data.personalsync

// Nested review and restore value types used when comparing local and server copies of personal data.
class PersonalSyncRepository {

    data class RestoreArchive(
        val id: String,
        val songs: Int,
        val pending: Int,
        val sameOwner: Boolean,
    )

    data class RestoreReview(
        val id: String,
        val songs: Map<String, String>,
        val pending: Int,
        val generationChanged: Boolean,
    )

    enum class ReviewMode { MINE, THEIRS, MERGE }

    /**
     * Keeps base, local and server values as plain strings.
     */
    data class ReviewField(
        val key: String,
        val label: String,
        val base: String,
        val local: String,
        val server: String,
    )

    data class OrderReview(
        val base: List<String>,
        val local: List<String>,
        val server: List<String>,
        val titles: Map<String, String>,
    )

    /**
     * Source labels default to fixed display text, and order stays null unless an ordering
     * comparison is passed in.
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
     * merged defaults to empty, so a selection built from a mode alone carries no merged list.
     */
    data class OrderSelection(val mode: ReviewMode, val merged: List<String> = emptyList())
    data class Preview(
        val local: Map<String, String>,
        val remote: List<String>,
        val promotion: Boolean,
        val warning: String,
        val links: List<IdentityReview> = emptyList(),
    )
}
