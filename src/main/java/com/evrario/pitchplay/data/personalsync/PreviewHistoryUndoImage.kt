/*
 * Suspending invoke delegates straight to repository.capture.image(), so it returns the same
 * JsonObject the two sibling classes do.
 */
package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonObject

internal class PreviewHistoryUndoImage(
    private val repository: PersonalSyncRepository,
) {
    suspend operator fun invoke(): JsonObject = repository.capture.image()
}
