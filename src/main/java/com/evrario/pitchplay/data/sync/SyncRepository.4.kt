package com.evrario.pitchplay.data.sync

import android.content.Context
import android.util.Log
import com.evrario.pitchplay.PitchPlayApp
import com.evrario.pitchplay.data.db.JumpPoint
import com.evrario.pitchplay.data.db.Song
import com.evrario.pitchplay.data.repo.SongRepository

class SyncRepository(private val context: Context) {

    private companion object {
        private const val TAG = "SyncRepository"
    }

    private val app get() = context.applicationContext as PitchPlayApp
    private val songRepository: SongRepository = app.songRepository

    /**
     * Writes the merged result of each resolved conflict into the local library.
     * Conflicts without a decision, or whose decision keeps everything local, are skipped.
     */
    private suspend fun applyConflictResolutionsLocally(
        diff: SyncDiff,
        decisions: List<SyncDecision>,
        localById: Map<String, Song>,
        localTagsBySongId: Map<String, List<String>>,
        peerPatchesByPeerSongId: Map<String, MetadataPatchMessage>,
    ) {
        // This check runs before the loop, so when it throws no conflict has been written yet.
        if (linkedLibrary()) {
            throw IllegalStateException("Account boundary changed; use private sync or explicit share/import")
        }
        diff.conflicts.forEach { (lf, _) ->
            val song = localById[lf.songId] ?: return@forEach
            // Only the first decision for a song is used, and a conflict with no decision is left
            // untouched.
            val decision = decisions.find { it.songId == lf.songId } ?: return@forEach
            // If all five parts keep local, merging would change nothing, so the song's writes are
            // skipped.
            val keepsAllLocal = decision.metaChoice == SyncChoice.KEEP_LOCAL &&
                decision.pitchChoice == SyncChoice.KEEP_LOCAL &&
                decision.lyricsChoice == SyncChoice.KEEP_LOCAL &&
                decision.tagsChoice == SyncChoice.KEEP_LOCAL &&
                decision.jumpPointsChoice == SyncChoice.KEEP_LOCAL
            if (keepsAllLocal) return@forEach

            val peerPatch = peerPatchesByPeerSongId[lf.songId]
            val existingTags = localTagsBySongId[song.id] ?: emptyList()
            val mergedPatch = buildMergedPatch(song, existingTags, songRepository.getJumpPoints(song.id), peerPatch, decision)
            // Every write below targets the merged patch's song id rather than song.id.
            val mergedSongId = mergedPatch.songId

            songRepository.updateMetadata(mergedSongId, mergedPatch.title, mergedPatch.artist)
            songRepository.updatePitch(mergedSongId, mergedPatch.pitchSemitones)
            // A null speed leaves the stored speed as it is.
            mergedPatch.speedPercent?.let { songRepository.updateSpeed(mergedSongId, it) }
            songRepository.updateLyrics(mergedSongId, mergedPatch.lyrics, mergedPatch.lyricsSource)
            Log.d(TAG, "applyLocal conflict ${song.id}: existing=$existingTags -> merged=${mergedPatch.tagNames} (tagsChoice=${decision.tagsChoice})")
            songRepository.setTagsForSong(mergedSongId, mergedPatch.tagNames, existingTags)
            // Each jump point is rebuilt with mergedSongId so it belongs to the target song.
            songRepository.setJumpPoints(mergedSongId, mergedPatch.jumpPoints.map { JumpPoint(songId = mergedSongId, positionMs = it.positionMs, label = it.label) })
        }
    }

}
