/*
 * Pure rules for whether a media run may start, whether to retry, and whether retained state is
 * recoverable.
 */
package com.evrario.pitchplay.data.cloudmedia

object MediaRunPolicy {
    fun allowed(enabled: Boolean, paused: Boolean, automaticRun: Boolean, automaticEnabled: Boolean, metered: Boolean, allowMetered: Boolean): Boolean =
        enabled && !paused && (!automaticRun || automaticEnabled) && (!metered || allowMetered)
    /**
     * Attempts 0, 1 and 2 retry; attempt 3 stops.
     */
    fun retry(attempt: Int): Boolean = attempt < 3
    fun recoverable(state: MediaTransferState, acknowledged: MediaDigest?, generation: String): Boolean =
        state.status == "retained" && state.verified && state.generation == generation && acknowledged != null &&
                state.sha256 == acknowledged.sha256 && state.bytes == acknowledged.bytes
}
