package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonObject

private class ConfirmReviewWork(private val repository: PersonalSyncRepository) {
    /**
     * applyConfirm requires this image to still equal restoreLocal.
     */
    suspend operator fun invoke(): JsonObject = repository.capture.image()
}
