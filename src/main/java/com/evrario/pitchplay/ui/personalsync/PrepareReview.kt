/*
 * Asks the repository to prepare a review, with no arguments.
 */
package com.evrario.pitchplay.ui.personalsync

import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository

suspend fun prepareReview(repository: PersonalSyncRepository) {
    repository.prepareReview()
}
