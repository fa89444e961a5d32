/*
 * Turns the selected links' review modes and count text into identity choices and sends them, with
 * the full selection, to the repository.
 */
package com.evrario.pitchplay.ui.personalsync

import androidx.compose.runtime.MutableState
import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository

// Apply the selected candidates and the per-link decisions from the preview.
suspend fun confirmEnrollment(
    repository: PersonalSyncRepository,
    preview: PersonalSyncRepository.Preview,
    selected: MutableState<Set<String>>,
    linkModes: MutableState<Map<String, PersonalSyncRepository.ReviewMode>>,
    linkCounts: MutableState<Map<String, String>>,
) {
    // A selected link with no mode or count, or with count text that is not a number, throws; "12"
    // becomes 12L.
    val choices = preview.links
        .filter { it.id in selected.value }
        .associate { review ->
            review.id to PersonalSyncRepository.IdentityChoice(
                linkModes.value[review.id]!!,
                linkCounts.value[review.id]!!.toLong(),
            )
        }
    repository.confirmEnrollment(selected.value, choices)
}
