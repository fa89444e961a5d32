package com.evrario.pitchplay.data.share

/**
 * Describes one part of a song that can be included in a multi-part share.
 */
enum class SharePartType {
    TITLE_ARTIST,       // Title & artist
    VIDEO_URL,          // Video URL string
    AUDIO_FILE,         // Audio file
    LYRICS,             // Lyrics text block
    /**
     * Not song data but the app itself, for sideloading.
     */
    PITCHPLAY_PACKAGE,  // App package for sideloading
}
