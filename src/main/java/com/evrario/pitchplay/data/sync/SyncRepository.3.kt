package com.evrario.pitchplay.data.sync

import com.evrario.pitchplay.data.db.JumpPoint
import com.evrario.pitchplay.data.db.Song
import kotlinx.coroutines.flow.MutableStateFlow

class SyncRepository {

    private val _sessionState = MutableStateFlow<SyncSessionState>(SyncSessionState.Idle)

    // ── Sync Plan ─────────────────────────────────────────────────────────────

    private fun buildPlan(
        diff: SyncDiff,
        decisions: List<SyncDecision>,
        localSongMap: Map<String, Song>,
        localTagsMap: Map<String, List<String>>,
        peerFpMap: Map<String, SongFingerprint>,
        localFpMap: Map<String, SongFingerprint>
    ): SyncPlan {
        val pushItems = mutableListOf<SyncPushItem>()
        val pullItems = mutableListOf<SyncPullItem>()

        // New songs on local: push metadata + any files
        for (fp in diff.newOnLocal) {
            pushItems.add(SyncPushItem(fp.songId, fp.hasAudioFile, fp.hasVideoFile))
        }

        // New songs on peer: pull metadata + any files
        for (fp in diff.newOnPeer) {
            pullItems.add(SyncPullItem(fp.songId, fp.hasAudioFile, fp.hasVideoFile))
        }

        // Ids of songs whose metadata conflicts
        val conflictIds = diff.conflicts.map { it.first.songId }.toSet()

        // Songs known on both sides
        for (songId in localFpMap.keys intersect peerFpMap.keys) {
            val localFp = localFpMap[songId] ?: continue
            val peerFp = peerFpMap[songId] ?: continue

            // We push audio if local has it and peer doesn't; pull audio if peer has it and local doesn't.
            val sendAudio = localFp.hasAudioFile && !peerFp.hasAudioFile
            val receiveAudio = !localFp.hasAudioFile && peerFp.hasAudioFile
            val sendVideo = localFp.hasVideoFile && !peerFp.hasVideoFile
            val receiveVideo = !localFp.hasVideoFile && peerFp.hasVideoFile

            // Push conflicting songs for the resolution, and any file the peer lacks
            if (songId in conflictIds || sendAudio || sendVideo) {
                // A conflicting song is pushed even when both file flags are false, so the item
                // carries only metadata for the resolved version.
                pushItems.add(SyncPushItem(songId, sendAudio, sendVideo))
            }
            // Pull any file the initiator lacks
            if (receiveAudio || receiveVideo) {
                pullItems.add(SyncPullItem(songId, receiveAudio, receiveVideo))
            }
        }

        return SyncPlan(pushItems = pushItems, pullItems = pullItems)
    }

    // ── Conflict Details ──────────────────────────────────────────────────────

    private fun buildConflictDetails(
        diff: SyncDiff,
        localSongMap: Map<String, Song>,
        localTagsMap: Map<String, List<String>>,
        peerSongMap: Map<String, MetadataPatchMessage>
    ): List<SongConflict> {
        // Conflicts whose song is missing from localSongMap are dropped from the result.
        return diff.conflicts.mapNotNull { (localFp, peerFp) ->
            val song = localSongMap[localFp.songId] ?: return@mapNotNull null
            // May be null; peer fields then show the local values, with a null artist and an empty
            // lyrics preview.
            val patch = peerSongMap[peerFp.songId]
            SongConflict(
                songId = song.id,
                songTitle = song.title,
                localTitle = song.title,
                peerTitle = patch?.title ?: song.title, // fallback if the peer patch is missing
                localArtist = song.artist,
                peerArtist = patch?.artist,
                localPitchSemitones = song.pitchSemitones,
                peerPitchSemitones = patch?.pitchSemitones ?: song.pitchSemitones,
                localSpeedPercent = song.speedPercent,
                peerSpeedPercent = patch?.speedPercent ?: song.speedPercent,
                localLyricsPreview = song.lyrics?.take(200) ?: "",
                peerLyricsPreview = patch?.lyrics?.take(200) ?: "",
                localTagNames = localTagsMap[song.id] ?: emptyList(),
                peerTagNames = patch?.tagNames ?: emptyList(),
                fieldsDiffer = ConflictFields(
                    meta = localFp.metaHash != peerFp.metaHash,
                    pitch = localFp.pitchHash != peerFp.pitchHash,
                    lyrics = localFp.lyricsHash != peerFp.lyricsHash,
                    tags = localFp.tagsHash != peerFp.tagsHash
                )
            )
        }
    }

    // ── Merged Patch Builder ──────────────────────────────────────────────────

    private fun buildMergedPatch(
        local: Song,
        localTags: List<String>,
        localJumpPoints: List<JumpPoint>,
        peer: MetadataPatchMessage?,
        decision: SyncDecision
    ): MetadataPatchMessage {
        // Start from local as base
        val title = if (decision.metaChoice == SyncChoice.KEEP_PEER) peer?.title ?: local.title else local.title
        // With KEEP_PEER, a null peer artist falls back to local, so choosing the peer can never
        // clear the artist. Lyrics and lyricsSource below work the same way.
        val artist = if (decision.metaChoice == SyncChoice.KEEP_PEER) peer?.artist ?: local.artist else local.artist
        val pitch = if (decision.pitchChoice == SyncChoice.KEEP_PEER) peer?.pitchSemitones ?: local.pitchSemitones else local.pitchSemitones
        // Speed follows pitchChoice, not a choice of its own, so pitch and speed always come from
        // the same side.
        val speed = if (decision.pitchChoice == SyncChoice.KEEP_PEER) peer?.speedPercent ?: local.speedPercent else local.speedPercent
        val lyrics = if (decision.lyricsChoice == SyncChoice.KEEP_PEER) peer?.lyrics ?: local.lyrics else local.lyrics
        val lyricsSource = if (decision.lyricsChoice == SyncChoice.KEEP_PEER) peer?.lyricsSource ?: local.lyricsSource else local.lyricsSource

        // Tags
        val tagNames = when (decision.tagsChoice) {
            SyncChoice.KEEP_LOCAL -> localTags
            // Unlike the fields above, KEEP_PEER with no peer patch yields no tags rather than the
            // local ones.
            SyncChoice.KEEP_PEER -> peer?.tagNames ?: emptyList()
            // Keeps local order, then the peer's new names. Local ["rock","live"] and peer
            // ["live","jazz"] give ["rock","live","jazz"].
            SyncChoice.MERGE_UNION -> (localTags + (peer?.tagNames ?: emptyList())).distinct()
        }

        // Jump points
        val localJpData = localJumpPoints.map { JumpPointData(it.positionMs, it.label) }
        val peerJpData = peer?.jumpPoints ?: emptyList()
        val jumpPoints = when (decision.jumpPointsChoice) {
            SyncChoice.KEEP_LOCAL -> localJpData
            SyncChoice.KEEP_PEER -> peerJpData
            // When both sides have a point at the same positionMs, the local one wins and the
            // peer's label is dropped. Local (5000,"Chorus") and peer (5000,"Hook") give only
            // (5000,"Chorus").
            SyncChoice.MERGE_UNION -> (localJpData + peerJpData).distinctBy { it.positionMs }
        }

        // playCount takes the larger count and lastPlayedAt the later time, so neither side's
        // history is lost whatever the choices. With no peer patch, both keep the local values.
        return MetadataPatchMessage(
            songId = local.id,
            title = title,
            artist = artist,
            pitchSemitones = pitch,
            lyrics = lyrics,
            lyricsSource = lyricsSource,
            tagNames = tagNames,
            addedAt = local.addedAt,
            durationSec = local.durationSec,
            sourceUrl = local.url,
            playCount = maxOf(local.playCount, peer?.playCount ?: 0),
            lastPlayedAt = listOfNotNull(local.lastPlayedAt, peer?.lastPlayedAt).maxOrNull(),
            sortOrder = local.sortOrder,
            jumpPoints = jumpPoints,
            speedPercent = speed
        )
    }

    // ── Responder State Helpers ───────────────────────────────────────────────

    private fun publishReceivingAudioState(hello: HelloMessage, patch: MetadataPatchMessage, totalItems: Int) {
        // Each helper replaces the whole state, so only the latest message is shown.
        _sessionState.value = SyncSessionState.ResponderSyncing(
            peerName = hello.deviceName,
            totalItems = totalItems,
            currentMessage = "Receiving ${patch.title}"
        )
    }

    private fun publishReceivingVideoState(hello: HelloMessage, patch: MetadataPatchMessage, totalItems: Int) {
        _sessionState.value = SyncSessionState.ResponderSyncing(
            peerName = hello.deviceName,
            totalItems = totalItems,
            currentMessage = "Receiving video ${patch.title}"
        )
    }

    private fun publishSendingState(hello: HelloMessage, song: Song, totalItems: Int) {
        _sessionState.value = SyncSessionState.ResponderSyncing(
            peerName = hello.deviceName,
            totalItems = totalItems,
            currentMessage = "Sending ${song.title}"
        )
    }

    private fun publishSendingVideoState(hello: HelloMessage, song: Song, totalItems: Int) {
        _sessionState.value = SyncSessionState.ResponderSyncing(
            peerName = hello.deviceName,
            totalItems = totalItems,
            currentMessage = "Sending video ${song.title}"
        )
    }
}
