/*
 * Starts a sync right away by delegating to the repository's syncNow.
 */
package com.evrario.pitchplay.ui.personalsync

import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository

suspend fun syncNow(repository: PersonalSyncRepository) {
    repository.syncNow()
}
