/*
 * Gates automatic personal sync runs and decides whether a background outcome is retried.
 */
package com.evrario.pitchplay.data.personalsync

object PersonalSyncRunPolicy {
    /**
     * Only a RETRY outcome retries, and only while attempt is below 3: attempt 2 retries, attempt
     * 3 stops.
     */
    fun shouldRetry(outcome: PersonalSyncRepository.BackgroundResult, attempt: Int): Boolean =
        outcome == PersonalSyncRepository.BackgroundResult.RETRY && attempt < 3

    fun permits(automatic: Boolean, blockedReason: String?, networkAllowed: Boolean): Boolean =
        automatic && blockedReason == null && networkAllowed
}
