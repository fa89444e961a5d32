package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.evrario.pitchplay.data.db.CloudSyncBinding
import java.util.UUID

class PersonalSyncRepository {

    // Reserves the next sequence for the binding, records and queues the operation, then collects its id.
    private suspend fun freezeEnqueue(
        binding: CloudSyncBinding,
        operations: JsonArray,
        body: JsonObject,
        entityType: String,
        entityId: String
    ) {
        // Sequences are counted per server, account and scope, not globally.
        val sequence = dao.nextSequence(binding.server, binding.accountId, binding.scope)
        val operation = PersonalSyncCapture.record(binding, entityType, entityId, body, sequence)
        dao.enqueue(operation)
        operations.add(operation.operationId)
    }

    private fun op(kind: String, binding: CloudSyncBinding) = JsonObject().apply {
        // Each call draws a fresh random id.
        addProperty("id", UUID.randomUUID().toString())
        addProperty("kind", kind)
        val revision = binding.revision
        // A missing revision is written as explicit JSON null, so "base" is always present.
        add("base", if (revision != null) JsonPrimitive(revision) else JsonNull.INSTANCE)
    }
}
