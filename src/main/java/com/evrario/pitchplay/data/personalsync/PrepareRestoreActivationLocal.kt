/*
 * Callable wrapper whose suspending invoke hands back repository.capture.image() as is, just like
 * PrepareEnrollmentImage.
 */
package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonObject

internal class PrepareRestoreActivationLocal(
    private val repository: PersonalSyncRepository,
) {
    suspend operator fun invoke(): JsonObject = repository.capture.image()
}
