/*
 * Records local library changes as draft sync operations for a single private-scope binding.
 * before takes a JSON image of songs, tags and order. after takes a second image, diffs the two
 * per song, and queues one operation per changed, sync-enabled song, plus one when the order
 * changed. recordPlayback queues a play event directly. Each operation takes the next sequence
 * number, is enqueued and marked "draft"; for song operations, the song shadow is then stamped
 * with that sequence. Callers pass the Frame from before into after once the edit is done.
 */
package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.evrario.pitchplay.data.db.CloudSyncBinding
import com.evrario.pitchplay.data.db.CloudSyncOperation
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import com.evrario.pitchplay.data.db.Song
import java.security.MessageDigest
import java.util.UUID

class PersonalSyncCapture(private val db: PitchPlayDatabase) {
    companion object {
        const val SERVER = "https://sync.pitchplay.example"
        const val SCOPE = "private"

        /**
         * A payload "id" becomes the operation id, otherwise a random UUID is used. A "base" key
         * overrides the binding revision, and a JSON null there gives a null base. The digest is
         * the lowercase hex SHA-256 of the payload's UTF-8 JSON text, so its 32 bytes become 64
         * characters.
         */
        fun record(
            binding: CloudSyncBinding,
            entityType: String,
            entityId: String,
            payload: JsonObject,
            sequence: Long
        ) = CloudSyncOperation(
            operationId = payload.get("id")?.asString ?: UUID.randomUUID().toString(),
            server = binding.server,
            accountId = binding.accountId,
            scope = binding.scope,
            entityType = entityType,
            entityId = entityId,
            baseRevision = if (payload.has("base")) payload.get("base").takeIf { !it.isJsonNull }?.asString else binding.revision,
            generation = binding.generation ?: "uninitialized",
            payloadJson = payload.toString(),
            payloadDigest = MessageDigest.getInstance("SHA-256")
                .digest(payload.toString().toByteArray())
                .joinToString("") { "%02x".format(it) },
            localEditSequence = sequence
        )
    }

    /**
     * songIds null means the whole library, which is also the only case in which after compares
     * order.
     */
    data class Frame(val binding: CloudSyncBinding, val image: JsonObject, val songIds: Set<String>?)

    private val dao get() = db.cloudSyncDao()

    suspend fun before(songIds: Set<String>? = null): Frame? {
        val bs = dao.bindings().filter { it.server == SERVER && it.scope == SCOPE }
        if (bs.isEmpty()) return null
        /**
         * Zero matching bindings means nothing is captured; more than one throws
         * IllegalArgumentException instead of picking one.
         */
        require(bs.size == 1) { "Multiple library owners need review" }
        return Frame(bs.single(), image(songIds), songIds)
    }

    suspend fun recordPlayback(songId: String, at: Long, eventId: String = UUID.randomUUID().toString()) {
        // singleOrNull skips the event when there is no matching binding or more than one, and a
        // missing song shadow also skips it; unlike after, syncEnabled is not checked here.
        val binding = dao.bindings().singleOrNull { it.server == SERVER && it.scope == SCOPE } ?: return
        val shadow = dao.shadow(SERVER, binding.accountId, SCOPE, "song", songId) ?: return
        val seq = dao.nextSequence(SERVER, binding.accountId, SCOPE)
        val payload = JsonObject().apply {
            addProperty("kind", "local.play")
            addProperty("songId", songId)
            addProperty("eventId", eventId)
            addProperty("at", at)
        }
        val op = record(binding, "song", songId, payload, seq)
        dao.enqueue(op)
        dao.markState(op.operationId, "draft")
        // The shadow's localEditSequence holds the sequence of the latest operation queued for
        // this song.
        dao.putShadow(shadow.copy(localEditSequence = seq))
    }

    suspend fun after(frame: Frame?) {
        if (frame == null) return
        val new = image(frame.songIds)
        val binding = frame.binding
        val old = frame.image.getAsJsonObject("songs")
        // Iterating the union of ids catches additions and removals: with old {a, b} and new {b,
        // c}, a is queued with after null, c with before null, and b only if its JSON differs
        // structurally.
        val next = new.getAsJsonObject("songs")
        (old.keySet() + next.keySet()).forEach { id ->
            if (old.get(id) == next.get(id)) return@forEach
            val shadow = dao.shadow(SERVER, binding.accountId, SCOPE, "song", id)
            // Songs with no shadow, or with sync disabled, produce no operation.
            if (shadow == null || !shadow.syncEnabled) return@forEach
            val seq = dao.nextSequence(SERVER, binding.accountId, SCOPE)
            val payload = JsonObject().apply {
                addProperty("kind", "local.edit")
                addProperty("songId", id)
                add("before", old.get(id) ?: JsonNull.INSTANCE)
                add("after", next.get(id) ?: JsonNull.INSTANCE)
            }
            val op = record(binding, "song", id, payload, seq)
            dao.enqueue(op)
            dao.markState(op.operationId, "draft")
            dao.putShadow(shadow.copy(localEditSequence = seq))
        }
        // Order is compared only for whole-library frames, since a subset image lists just the
        // requested songs in set order.
        if (frame.songIds == null && frame.image["order"] != new["order"]) {
            // The order operation needs at least one sync-enabled song shadow, and no shadow is
            // stamped for it.
            if (dao.shadows(SERVER, binding.accountId, SCOPE).none { it.entityType == "song" && it.syncEnabled }) return
            val seq = dao.nextSequence(SERVER, binding.accountId, SCOPE)
            val payload = JsonObject().apply {
                addProperty("kind", "local.order")
                add("songIds", new["order"])
            }
            val op = record(binding, "library", "order", payload, seq)
            dao.enqueue(op)
            dao.markState(op.operationId, "draft")
        }
    }

    suspend fun image(songIds: Set<String>? = null): JsonObject {
        val songs = JsonObject()
        val tags = JsonObject()
        val order = JsonArray()
        // Media values need exactly one binding; with none or several, audio and video are JSON
        // null.
        val binding = dao.bindings().singleOrNull { it.server == SERVER && it.scope == SCOPE }
        // With an id set, tags and markers are loaded per song; otherwise all rows are loaded once
        // and grouped by song id.
        val songTags = if (songIds == null) db.tagDao().getAllSongTags().groupBy({ it.songId }, { it.tag }) else songIds.associateWith { db.tagDao().getTagsForSong(it) }
        // Below, the whole library is sorted by sortOrder, then by newest addedAt first. An id set
        // keeps its iteration order and drops ids with no song, and one fixed id is always
        // excluded.
        val allMarkers = if (songIds == null) db.jumpPointDao().getAll().groupBy { it.songId } else songIds.associateWith { db.jumpPointDao().getForSong(it) }
        (if (songIds == null) db.songDao().getAll().sortedWith(compareBy<Song> { it.sortOrder }.thenByDescending { it.addedAt }) else songIds.mapNotNull { db.songDao().getById(it) }).filter { it.id != "dummy0000001" }.forEach { song ->
            val obj = JsonObject().apply {
                addProperty("title", song.title); addProperty("artist", song.artist); addProperty("url", song.url)
                addProperty("durationSec", song.durationSec); addProperty("lyrics", song.lyrics)
                addProperty("lyricsSource", song.lyricsSource); addProperty("pitchSemitones", song.pitchSemitones)
                addProperty("speedPercent", song.speedPercent); addProperty("metronomeBpm", song.metronomeBpm)
                addProperty("metronomeTimeSig", song.metronomeTimeSig); addProperty("addedAt", song.addedAt)
                addProperty("lastPlayedAt", song.lastPlayedAt); addProperty("playCount", song.playCount)
                listOf("audio", "video").forEach { kind ->
                    val value = if (binding == null) null else {
                        // current is this kind's field in the song shadow; desired is the whole
                        // parsed media_desired shadow keyed by song id and kind.
                        val current = dao.shadow(SERVER, binding.accountId, SCOPE, "song", song.id)?.shadowJson
                            ?.let { JsonParser.parseString(it).asJsonObject.get(kind) }
                        val desired = dao.shadow(SERVER, binding.accountId, SCOPE, "media_desired", "${song.id}/$kind")?.shadowJson
                            ?.let { JsonParser.parseString(it) }
                        // A desired-media shadow takes precedence over the value kept in the song shadow.
                        desired ?: current
                    }
                    add(kind, value ?: JsonNull.INSTANCE)
                }
                // Markers and tags are keyed by the uuid from ensureIdentity, not by their local
                // ids.
                add("markers", JsonObject().also { markers -> allMarkers[song.id].orEmpty().forEach { marker -> markers.add(dao.ensureIdentity("marker", marker.id).uuid, JsonObject().apply { addProperty("positionMs", marker.positionMs); addProperty("label", marker.label) }) } })
                // Sorting by local tag id keeps the array stable between images, so after does not
                // treat a mere reordering as an edit; the shared tags object is rewritten under
                // the same key for each song carrying that tag.
                add("tagIds", JsonArray().also { ids ->
                    songTags[song.id].orEmpty().sortedBy { it.id }.forEach { tag ->
                        val tagId = dao.ensureIdentity("tag", tag.id).uuid
                        ids.add(tagId)
                        tags.add(tagId, JsonObject().apply { addProperty("label", tag.name) })
                    }
                })
            }
            songs.add(song.id, obj)
            order.add(song.id)
        }
        // order lists song ids in the same sequence as the loop above.
        return JsonObject().apply { add("songs", songs); add("tags", tags); add("order", order) }
    }
}
