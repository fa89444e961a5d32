/*
 * Three offline storage levels: metadata only, audio, or audio with video.
 */
package com.evrario.pitchplay.data.cloudmedia

enum class OfflineMedia {
    METADATA_ONLY,
    AUDIO,
    AUDIO_AND_VIDEO,
}
