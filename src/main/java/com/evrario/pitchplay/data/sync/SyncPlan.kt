package com.evrario.pitchplay.data.sync

// ── Data Classes ──────────────────────────────────────────────────────────────────

/**
 * Songs to push to and pull from the peer.
 */
data class SyncPlan(
    val pushItems: List<SyncPushItem>,
    val pullItems: List<SyncPullItem>,
) {
    /**
     * Counts push items, not files; one item may send audio and video.
     */
    val pushCount: Int get() = pushItems.size

    /** Song IDs to pull (peer → local). */
    val pullSongIds: List<String> get() = pullItems.map { it.songId }
}
