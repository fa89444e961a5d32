/*
 * Forwards the keyed review choices and the optional, possibly null, order choice to the
 * repository's review confirmation.
 */
package com.evrario.pitchplay.ui.personalsync

import com.evrario.pitchplay.data.personalsync.PersonalSyncRepository

suspend fun confirmReview(
    repository: PersonalSyncRepository,
    choices: Map<String, PersonalSyncRepository.ReviewSelection>,
    orderChoice: PersonalSyncRepository.OrderSelection?,
) {
    repository.confirmReview(choices, orderChoice)
}
