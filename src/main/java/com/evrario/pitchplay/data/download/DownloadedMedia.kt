/*
 * Copies the duration and audio and video paths from a downloaded copy of the same song, rejecting
 * mismatched ids.
 */
package com.evrario.pitchplay.data.download

import com.evrario.pitchplay.data.db.Song

fun Song.withDownloadedMedia(downloaded: Song): Song {
    require(id == downloaded.id) { "Downloaded media belongs to a different song" }
    return copy(
        durationSec = downloaded.durationSec,
        audioPath = downloaded.audioPath,
        videoPath = downloaded.videoPath,
    )
}
