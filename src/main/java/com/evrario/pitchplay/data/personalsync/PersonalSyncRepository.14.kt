package com.evrario.pitchplay.data.personalsync

import androidx.room.withTransaction
import com.google.gson.JsonParser
import com.evrario.pitchplay.data.db.CloudSyncShadow
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import kotlinx.coroutines.flow.MutableStateFlow

internal class PersonalSyncRepository(
    internal val db: PitchPlayDatabase,
    private val client: PersonalSyncClient,
) {
    internal val mutableState = MutableStateFlow(State())

    // Sends the frozen flight of pending operations, then applies the server's latest snapshot.
    internal suspend fun sync(user: String, guard: () -> Unit = {}) {
        guard()
        requireRestoredOwner(user)
        val b = binding(user) ?: error("Review enrollment before syncing")
        val remote = client.snapshot(user)
        if (remote["generation"].asString != b.generation) throw PersonalSyncException(409, "generation_changed")
        val openConflicts = remote.getAsJsonObject("conflicts").entrySet().count { it.value.asJsonObject["status"]?.asString == "open" }
        val conflicts = remote.getAsJsonObject("conflicts").entrySet().filter { it.value.asJsonObject["status"]?.asString == "open" }
            .mapNotNull { it.value.asJsonObject.getAsJsonObject("operation")?.get("songId")?.asString }.toMutableSet()
        dao.shadows(b.server, user, b.scope).filter { it.entityType == "server_conflict" && it.entityId !in conflicts }
            .forEach { dao.putShadow(it.copy(shadowJson = null)) }
        conflicts.forEach { dao.putShadow(CloudSyncShadow(b.server, user, b.scope, "server_conflict", it, "{\"open\":true}", b.revision, b.generation)) }
        conflicts += dao.shadows(b.server, user, b.scope).filter { it.entityType == "local_conflict" && it.shadowJson != null }.map { it.entityId }
        conflicts += dao.operations(b.server, user, b.scope)
            .filter { it.state == "needs_review" && it.entityType in setOf("song", "history") }.map { it.entityId }
        // Operations the server already receipted are marked here, before the flight is read, so
        // they are skipped below instead of being posted twice.
        dao.operations(b.server, user, b.scope).filter { it.state != "receipted" && it.generation == b.generation }.forEach { p ->
            remote.getAsJsonObject("receipts")[p.operationId]?.let { dao.markReceipted(p.operationId, p.payloadDigest, it.toString()) }
        }
        dao.recoverInterruptedSends(b.server, user, b.scope)
        // An active flight is reused on a retry, so an interrupted sync resends the same frozen
        // operation list. A new one is frozen only when none is active.
        val flight = dao.shadow(b.server, user, b.scope, "flight", "active")?.shadowJson?.let { JsonParser.parseString(it).asJsonObject }
            ?: db.withTransaction { freeze(b, normalize(remote), conflicts) }
        for (id in flight.getAsJsonArray("operationIds").map { it.asString }) {
            val p = dao.operation(id) ?: error("Pending operation is unavailable")
            if (p.state == "receipted") continue
            if (p.entityType in setOf("song", "history")) {
                // A song or history change is sent only when its song is not in conflict and its
                // song shadow has sync enabled. Otherwise it waits for review.
                val flightSyncEnabled = p.entityId !in conflicts && dao.shadow(b.server, user, b.scope, "song", p.entityId)?.syncEnabled == true
                if (!flightSyncEnabled) {
                    dao.markState(id, "needs_review")
                    conflicts.add(p.entityId)
                    continue
                }
            }
            if (p.state != "pending") continue
            if (p.generation != b.generation) throw IllegalArgumentException("Pending operation belongs to an older server generation; review recovery first")
            // Exactly one row must move to sending. Any other count means the operation changed
            // state after the flight was frozen.
            if (dao.markSending(id) != 1) error("Operation changed before transmission")
            guard()
            val accepted = try {
                val payload = JsonParser.parseString(p.payloadJson).asJsonObject
                if (p.entityType == "history") client.historyUndo(user, checkNotNull(b.generation), payload)
                else client.post(user, checkNotNull(b.generation), payload)
            } catch (exception: PersonalSyncException) {
                // Other 4xx rejections are treated as a problem with this one operation: it is
                // parked for review and the loop goes on. 429, generation changes and other
                // statuses propagate and stop the whole sync.
                if (
                    exception.status in 400..499 &&
                    exception.status != 429 &&
                    exception.code != "generation_changed"
                ) {
                    dao.markState(id, "needs_review")
                    // A rejected operation that is not a song or history change is still marked
                    // for review, but it aborts the sync.
                    if (p.entityType !in setOf("song", "history")) throw exception
                    conflicts.add(p.entityId)
                    continue
                }
                throw exception
            }
            if (accepted["generation"].asString != b.generation) throw IllegalArgumentException("Server generation changed during transfer")
            val receipt = accepted.getAsJsonObject("receipt")
            if (receipt["id"].asString != id) throw IllegalArgumentException("Unexpected operation receipt")
            if (dao.markReceipted(id, p.payloadDigest, receipt.toString()) != 1) check(false)
            if (receipt["status"].asString == "conflict") {
                if (p.entityType in setOf("song", "history")) {
                    conflicts.add(p.entityId)
                } else {
                    val tagId = JsonParser.parseString(p.payloadJson).asJsonObject["tagId"]?.asString
                    if (tagId != null) {
                        // A tag conflict flags every song in the frozen local snapshot that
                        // carries that tag.
                        val songs = flight.getAsJsonObject("local").getAsJsonObject("songs").entrySet()
                        songs.forEach { (songId, song) ->
                            val tags = song.asJsonObject.getAsJsonArray("tagIds")
                            if (tags != null && tags.any { it.asString == tagId }) conflicts.add(songId)
                        }
                    }
                }
            }
        }
        guard()
        val latest = client.snapshot(user)
        // The generation is checked again so a snapshot from a reset server is never applied over
        // this binding.
        if (latest["generation"].asString != b.generation) throw PersonalSyncException(409, "generation_changed")
        val nextConflicts = db.withTransaction { applySnapshot(b, normalize(latest), flight.getAsJsonObject("local"), latest, conflicts) }
        val orderNeedsReview = dao.shadow(b.server, user, b.scope, "order_conflict", "active")?.shadowJson != null
        mutableState.value = mutableState.value.copy(
            busy = false,
            reviewCount = nextConflicts.size + if (orderNeedsReview) 1 else 0,
            message = if (nextConflicts.isEmpty() && !orderNeedsReview) {
                "Private metadata synchronized. Media files remain local until media transfer is enabled."
            } else {
                "Private metadata synchronized for available songs. ${nextConflicts.size} songs${if (orderNeedsReview) " and playlist ordering" else ""} need review."
            }
        )
        refreshRows(user)
    }
    suspend fun prepareReview() = action { prepareReviewInternal() }
}
