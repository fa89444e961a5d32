/*
 * Prepares restore activation for an archive, handing the repository only the archive's id.
 */
package com.evrario.pitchplay.ui.personalsync

import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository

suspend fun prepareRestoreActivation(repository: PersonalSyncRepository, archive: PersonalSyncRepository.RestoreArchive) {
    repository.prepareRestoreActivation(archive.id)
}
