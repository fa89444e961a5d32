/*
 * Callable class whose suspending invoke returns the JsonObject from repository.capture.image()
 * unchanged, adding no logic of its own.
 */
package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonObject

internal class PrepareEnrollmentImage(
    private val repository: PersonalSyncRepository,
) {
    suspend operator fun invoke(): JsonObject = repository.capture.image()
}
