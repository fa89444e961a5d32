package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonObject
import kotlinx.coroutines.flow.StateFlow

// Sync state holder and the models for review choices, songs and the overall sync state.
class PersonalSyncRepository {
    data class SongState(val id: String, val title: String, val enabled: Boolean, val pending: Boolean)

    /**
     * Every default describes the state before enrollment is reviewed: idle, no preview, songs,
     * conflicts or pending review.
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
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var state: StateFlow<State>

    enum class ReviewMode { MINE, THEIRS, MERGE }

    data class ReviewSong(
        val id: String,
        val title: String,
        val fields: List<ReviewField>,
        val local: JsonObject? = null,
        val server: JsonObject? = null,
    )

    /**
     * Built from the mode alone, a selection carries no per-field choices and no merged lyrics.
     */
    data class ReviewSelection(
        val mode: ReviewMode,
        val mineFields: Set<String> = emptySet(),
        val mergedLyrics: String? = null,
    )

}
