/*
 * Loads a song's history by giving the repository only the song's id.
 */
package com.evrario.pitchplay.ui.personalsync

import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository

suspend fun loadSongHistory(repository: PersonalSyncRepository, song: PersonalSyncRepository.SongState) {
    repository.loadHistory(song.id)
}
