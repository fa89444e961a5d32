package com.evrario.pitchplay.ui.player

/**
 * Pure gesture → [PerformanceNavAction] reducer.
 *
 * Previous-swipe restarts the current track if the playhead is past the threshold;
 * otherwise it jumps to the previous track, or rewinds to 0 when no previous track
 * exists. Next is a no-op at the end of the playlist.
 */
object PerformanceNav {
    const val AT_START_THRESHOLD_MS = 500L

    fun decide(
        swipe: PerformanceSwipe,
        hasAudio: Boolean,
        positionMs: Long,
        hasPrev: Boolean,
        hasNext: Boolean,
        atStartThresholdMs: Long = AT_START_THRESHOLD_MS,
    ): PerformanceNavAction = when (swipe) {
        // Next ignores hasAudio and positionMs.
        PerformanceSwipe.Next ->
            if (hasNext) PerformanceNavAction.NextAndPause else PerformanceNavAction.None
        PerformanceSwipe.Previous -> when {
            // Without audio there is no position to rewind; only the previous track applies.
            !hasAudio -> if (hasPrev) PerformanceNavAction.PreviousAndPause else PerformanceNavAction.None
            // Strictly greater: at exactly 500 ms the swipe goes to the previous track, while 501
            // ms restarts the current one.
            positionMs > atStartThresholdMs -> PerformanceNavAction.SeekToStartAndPause
            hasPrev -> PerformanceNavAction.PreviousAndPause
            else -> PerformanceNavAction.SeekToStartAndPause
        }
    }
}
