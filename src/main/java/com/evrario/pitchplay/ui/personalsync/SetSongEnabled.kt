/*
 * Passes only the song's id and the new enabled value on to the repository.
 */
package com.evrario.pitchplay.ui.personalsync

import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository

// Flip a single song's enabled flag.
suspend fun setSongEnabled(
    repository: PersonalSyncRepository,
    song: PersonalSyncRepository.SongState,
    value: Boolean,
) {
    repository.setSongEnabled(song.id, value)
}
