package com.evrario.pitchplay.data.playback

internal class PlaybackVisitTracker {
    private var current: String? = null
    private var recorded = false

    fun transition(
        songId: String?,
        repeated: Boolean = false,
    ) {
        // A repeat of the same song starts a new visit, so it can be recorded again.
        if (current != songId || repeated) recorded = false
        current = songId
    }

    /** Returns the song id once per visit, the first time it is seen playing. */
    fun playing(
        songId: String?,
        isPlaying: Boolean,
    ): String? {
        transition(songId)
        // Paused states and blank ids are never recorded. Each visit yields its id at most once.
        return songId?.takeIf { isPlaying && !it.isBlank() && !recorded }?.also { recorded = true }
    }
}
