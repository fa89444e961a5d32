package com.evrario.pitchplay.data.prefs

/**
 * Layout strategies for the panel grid, each with a display label and description.
 */
enum class LayoutMode(val label: String, val description: String) {
    /**
     * Saved by constant name, so renaming a constant resets stored choices to Auto.
     */
    Auto("Auto", "Best fit for the current screen size"),

    VideoFocus("Video", "Maximize the video panel"),

    LyricsFocus("Lyrics", "Maximize the lyrics panel"),

    PlaylistFocus("Playlist", "Maximize the song list"),

    Performance("Performance", "Video and controls only — no distractions"),
}
