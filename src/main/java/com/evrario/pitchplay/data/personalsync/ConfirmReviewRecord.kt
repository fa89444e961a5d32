package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonObject
import com.evrario.pitchplay.data.db.CloudSyncBinding
import com.evrario.pitchplay.data.db.CloudSyncOperation

internal class ConfirmReviewRecord(
    private val repository: PersonalSyncRepository,
    private val user: String,
    private val binding: CloudSyncBinding,
    private val conflictId: String?,
    private val payload: JsonObject,
) {
    suspend operator fun invoke(): CloudSyncOperation {
        val sequence = repository.dao.nextSequence(binding.server, user, binding.scope)
        // conflictId must be non-null here; a null throws NullPointerException after a sequence
        // number is drawn but before anything is enqueued.
        val operation = PersonalSyncCapture.record(
            binding,
            "review",
            conflictId!!,
            payload,
            sequence,
        )
        repository.dao.enqueue(operation)
        return operation
    }
}
