/*
 * Asks the repository to prepare enrollment, suspending until it returns.
 */
package com.evrario.pitchplay.ui.personalsync

import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository

suspend fun prepareEnrollment(repository: PersonalSyncRepository) {
    repository.prepareEnrollment()
}
