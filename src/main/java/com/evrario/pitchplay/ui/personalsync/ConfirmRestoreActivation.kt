/*
 * Passes the restored selection set unchanged to the repository's restore-activation confirmation.
 */
package com.evrario.pitchplay.ui.personalsync

import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository

suspend fun confirmRestoreActivation(repository: PersonalSyncRepository, restoredSelection: Set<String>) {
    repository.confirmRestoreActivation(restoredSelection)
}
