package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.evrario.pitchplay.data.db.CloudSyncBinding
import com.evrario.pitchplay.data.db.CloudSyncShadow
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import java.util.UUID

class PersonalSyncRepository constructor(
    private val db: PitchPlayDatabase,
) {
    private val capture = PersonalSyncCapture(db)

    enum class ReviewMode { MINE, THEIRS, MERGE }

    suspend fun linkReviewedSong(
        binding: CloudSyncBinding,
        cloudId: String,
        expectedTargetState: JsonObject,
        remoteImage: JsonObject,
        importTarget: JsonObject,
        choice: IdentityChoice,
    ) {
        // MERGE is rejected here. Only a whole-side choice can be linked.
        require(choice.mode == ReviewMode.MINE || choice.mode == ReviewMode.THEIRS)
        val localImage = capture.image(setOf(cloudId))
        val local = localImage.getAsJsonObject("songs").getAsJsonObject(cloudId)
        val remote = remoteImage.getAsJsonObject("songs").getAsJsonObject(cloudId)
        val proposal = PersonalIdentityLink.propose(
            local,
            remote,
            localImage.getAsJsonObject("tags"),
            remoteImage.getAsJsonObject("tags"),
        )
        val queue = dao.operations(
            binding.server,
            binding.accountId,
            binding.scope,
        )
            .filterNot { it.state == "receipted" || it.state == "superseded" }
        val shadows = dao.shadows(
            binding.server,
            binding.accountId,
            binding.scope,
        )
            .filter { it.entityType == "song" && it.syncEnabled && it.entityId != cloudId }
        // Rebind every marker/tag identity the plan renames, unless pending work still refers to it
        listOf(
            "marker" to proposal.markerIds,
            "tag" to proposal.tagIds,
        ).forEach { (type, mapping) ->
            mapping.forEach { (oldId, finalId) ->
                if (oldId == finalId) return@forEach
                // This is a plain text search of the raw JSON, so the id appearing anywhere in a
                // pending payload or another song's shadow blocks the rename.
                val used = queue.any { it.payloadJson.contains(oldId) } ||
                    shadows.any { it.shadowJson?.contains(oldId) == true }
                require(!used) {
                    "This identity is already used by enrolled work; sync and review it before linking"
                }
                val row = checkNotNull(dao.identityByUuid(type, oldId))
                // A false result means the identity row no longer matches what was reviewed, and
                // the link is aborted.
                check(dao.rebindReviewedIdentity(type, row.localId, oldId, finalId)) {
                    "A marker or tag identity changed while reviewing; review again"
                }
            }
        }
        // THEIRS takes a copy so that setting playCount below leaves remoteImage unchanged.
        val merged = if (choice.mode == ReviewMode.MINE) proposal.local else remote.deepCopy()
        val playEvents = importTarget
            .getAsJsonObject("songs")
            .getAsJsonObject(cloudId)
            .getAsJsonObject("playEvents")
            ?.size() ?: 0
        // The sum must fit in an Int. For example, a historical count of 10 plus 3 play events
        // gives a playCount of 13.
        require(choice.historicalCount >= 0 && choice.historicalCount + playEvents <= Int.MAX_VALUE)
        merged.addProperty("playCount", choice.historicalCount + playEvents)
        val remoteTags = remoteImage.getAsJsonObject("tags")
        // Remote tags win on key clashes. Tags that exist only in the expected target state are
        // kept.
        val mergedTags = remoteTags.deepCopy()
        expectedTargetState.getAsJsonObject("tags").entrySet()
            .forEach { if (!mergedTags.has(it.key)) mergedTags.add(it.key, it.value) }
        val shadow = JsonObject().apply {
            add("local", local)
            add("server", remote)
            addProperty("choice", choice.mode.name)
            addProperty(
                "historicalCount",
                choice.historicalCount,
            )
        }
        dao.putShadow(
            CloudSyncShadow(
                binding.server,
                binding.accountId,
                binding.scope,
                "identity_link",
                cloudId,
                shadow.toString(),
                binding.revision,
                binding.generation,
            ),
        )
        // This keeps the song's current sortOrder. It throws if the song is missing locally.
        val currentOrder = this.db.songDao().getById(cloudId)!!.sortOrder
        writeSong(cloudId, merged, mergedTags, currentOrder)
        val target = importTarget.getAsJsonObject("songs").getAsJsonObject(cloudId)
        // A missing baseline count stays an Int, so it never matches and a baseline is always recorded
        val targetCount = target.getAsJsonObject("playBaseline")?.get("count")?.asLong ?: 0
        // An unchanged count needs no baseline operation.
        if (choice.historicalCount == targetCount) return
        val baselineId = UUID.randomUUID().toString()
        val payload = JsonObject().apply {
            addProperty("kind", "local.baseline")
            addProperty("songId", cloudId)
            addProperty("baselineId", baselineId)
            addProperty("count", choice.historicalCount)
            add(
                "replacesBaselineId",
                target.getAsJsonObject("playBaseline")?.get("baselineId") ?: JsonNull.INSTANCE,
            )
        }
        // Earlier source import ids come first, then this installation's id, with duplicates
        // dropped.
        val importIds = JsonArray()
        (
            (
                target.getAsJsonObject("playBaseline")?.getAsJsonArray("sourceImportIds")
                    ?.map(JsonElement::getAsString) ?: emptyList()
                ) + dao.ensureIdentity("installation", 0L).uuid
            )
            .distinct()
            .forEach(importIds::add)
        payload.add("sourceImportIds", importIds)
        val operation = PersonalSyncCapture.record(
            binding,
            "song",
            cloudId,
            payload,
            dao.nextSequence(binding.server, binding.accountId, binding.scope),
        )
        dao.enqueue(operation)
        // The operation is enqueued first and then marked as a draft.
        dao.markState(operation.operationId, "draft")
    }
}
