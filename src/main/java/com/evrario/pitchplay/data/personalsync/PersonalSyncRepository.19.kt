package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.evrario.pitchplay.data.db.CloudSyncBinding
import com.evrario.pitchplay.data.db.CloudSyncShadow
import com.evrario.pitchplay.data.db.PitchPlayDatabase

class PersonalSyncRepository(
    private val db: PitchPlayDatabase,
    private val capture: PersonalSyncCapture,
) {

    // Merges a server snapshot with local state, records conflicts and writes the resulting songs,
    // order, tags and binding back to storage. Returns the ids of songs held back by a conflict.
    private suspend fun applySnapshot(
        binding: CloudSyncBinding,
        snapshot: JsonObject,
        base: JsonObject,
        changes: JsonObject,
        retained: Set<String> = emptySet(),
    ): Set<String> {
        val dao = getDao()
        // Ids kept back by an earlier pass stay blocked and are skipped below.
        val blocked = retained.toMutableSet()
        val local = capture.image()
        val localSongs = local.getAsJsonObject("songs")
        val baseSongs = base.getAsJsonObject("songs")
        val serverSongs = snapshot.getAsJsonObject("songs")
        val shadows = dao.shadows(binding.server, binding.accountId, binding.scope)
            .filter { it.entityType == "song" }.associateBy { it.entityId }
        val disabled = shadows.filterValues { !it.syncEnabled }.keys
        // Songs to sync are those with an enabled shadow, plus server songs with neither a shadow
        // nor a local copy. Local-only songs without a shadow and disabled songs are left alone.
        val songIds = (shadows.keys - disabled) + (serverSongs.keySet() - shadows.keys - localSongs.keySet())

        suspend fun writeSong(songId: String, song: JsonObject?, media: JsonObject?) {
            val tags = snapshot.getAsJsonObject("tags")
            // A song missing from the change order gets index -1.
            val index = changes.getAsJsonArray("order").map { it.asString }.indexOf(songId)
            this.writeSong(songId, song, tags, index.toLong())
            // A desired media state is cleared once the server reports the same state.
            listOf("audio", "video").forEach { kind ->
                val shadow = dao.shadow(
                    binding.server, binding.accountId, binding.scope, "media_desired", "$songId/$kind",
                )
                val desired = shadow?.shadowJson?.let(JsonParser::parseString)
                val remote = media?.get(kind) ?: JsonNull.INSTANCE
                // When there is no desired shadow, desired is null and never equals remote, even
                // JsonNull, so the !! only runs on a present shadow.
                if (desired == remote) dao.putShadow(shadow!!.copy(shadowJson = null))
            }
            val previous = shadows[songId]
            dao.putShadow(
                (previous ?: CloudSyncShadow(
                    server = binding.server,
                    accountId = binding.accountId,
                    scopeKey = binding.scope,
                    entityType = "song",
                    entityId = songId,
                    syncEnabled = true,
                )).copy(
                    shadowJson = media?.toString(),
                    cloudRevision = stringOrNull(changes["revision"]),
                    cloudGeneration = changes["generation"].asString,
                ),
            )
        }

        songIds.forEach loop@{ songId ->
            if (songId in blocked) return@loop
            val serverSong = serverSongs.get(songId)?.asJsonObject
            // A song counts as deleted only when tombstone is present and not JSON null.
            val deleted = serverSong?.get("tombstone")?.isJsonNull == false
            val baseSong = baseSongs.get(songId)?.asJsonObject
            val localSong = localSongs.get(songId)?.asJsonObject
            val remoteSong = if (deleted) null else serverSong
            // On a concurrent edit, base, local and server are stored for later resolution and
            // nothing is written for this song.
            if (PersonalSyncMerge.concurrentConflict(baseSong, localSong, remoteSong)) {
                blocked += songId
                val merge = JsonObject().apply {
                    add("base", baseSongs.get(songId) ?: JsonNull.INSTANCE)
                    add("local", localSongs.get(songId) ?: JsonNull.INSTANCE)
                    add("server", serverSong ?: JsonNull.INSTANCE)
                }
                dao.putShadow(CloudSyncShadow(
                    server = binding.server,
                    accountId = binding.accountId,
                    scopeKey = binding.scope,
                    entityType = "local_conflict",
                    entityId = songId,
                    shadowJson = merge.toString(),
                    cloudRevision = stringOrNull(changes["revision"]),
                    cloudGeneration = changes["generation"].asString,
                ))
                return@loop
            }
            val replacement = PersonalSyncMerge.mergeSong(baseSong, localSong, remoteSong)
            if (replacement != null && serverSong != null) {
                // Draft local.play operations are counted on top of the server count, so plays not
                // yet sent are not lost when the server copy replaces the song.
                val plays = dao.operations(binding.server, binding.accountId, binding.scope)
                    .filter { it.entityType == "song" && it.entityId == songId && it.state == "draft" }
                    .map { JsonParser.parseString(it.payloadJson).asJsonObject }
                    .filter { it["kind"].asString == "local.play" }
                val added = serverSong.get("playCount").asLong + plays.size
                // The stored play count must fit in an Int. For example, server 2147483647 plus
                // one draft play fails here instead of overflowing.
                require(added <= Int.MAX_VALUE) { "Playback count requires a newer app schema" }
                replacement.addProperty("playCount", added)
                val candidates = plays.map { it["at"].asLong }.toMutableList()
                serverSong.get("lastPlayedAt")?.takeUnless { it.isJsonNull }?.let { candidates += it.asLong }
                // lastPlayedAt is the latest of the draft play times and the server value. With
                // neither, the merged value is left as is.
                if (candidates.isNotEmpty()) replacement.addProperty("lastPlayedAt", candidates.max())
            }
            writeSong(songId, replacement, serverSong)
        }

        val orderConflict = dao.shadow(
            binding.server, binding.accountId, binding.scope, "order_conflict", "active",
        )
        val conflicted = changes.getAsJsonObject("conflicts").entrySet().any {
            val job = it.value.asJsonObject
            job["status"]?.asString == "open" &&
                job.getAsJsonObject("operation")?.get("kind")?.asString == "library.order"
        } || orderConflict?.shadowJson != null
        // An order conflict stays open while an earlier order_conflict shadow still holds JSON.
        // The server order is applied only when the local order still matches base.
        if (conflicted) {
            val payload = JsonObject().apply {
                add("local", local["order"])
                add("server", snapshot["order"])
            }
            dao.putShadow(CloudSyncShadow(
                server = binding.server,
                accountId = binding.accountId,
                scopeKey = binding.scope,
                entityType = "order_conflict",
                entityId = "active",
                shadowJson = payload.toString(),
                cloudRevision = binding.revision,
                cloudGeneration = binding.generation,
            ))
        } else if (local["order"] == base["order"]) {
            snapshot.getAsJsonArray("order").forEachIndexed { index, id ->
                db.songDao().updateSortOrder(id.asString, index.toLong())
            }
        }
        dao.putShadow(CloudSyncShadow(
            server = binding.server,
            accountId = binding.accountId,
            scopeKey = binding.scope,
            entityType = "library",
            entityId = "tags",
            shadowJson = snapshot["tags"].toString(),
            cloudRevision = stringOrNull(changes["revision"]),
            cloudGeneration = binding.generation,
        ))
        dao.putShadow(CloudSyncShadow(
            server = binding.server,
            accountId = binding.accountId,
            scopeKey = binding.scope,
            entityType = "library",
            entityId = "order",
            shadowJson = snapshot["order"].toString(),
            cloudRevision = stringOrNull(changes["revision"]),
            cloudGeneration = binding.generation,
        ))
        // The binding is re-read so fields changed since the call started are kept. This throws if
        // the binding has been removed.
        val current = checkNotNull(this.binding(binding.accountId))
        dao.putBinding(current.copy(
            generation = changes["generation"].asString,
            revision = stringOrNull(changes["revision"]),
        ))
        // The active flight marker is cleared only after everything above has been written.
        dao.putShadow(CloudSyncShadow(
            server = binding.server,
            accountId = binding.accountId,
            scopeKey = binding.scope,
            entityType = "flight",
            entityId = "active",
            shadowJson = null,
            cloudRevision = null,
            cloudGeneration = null,
        ))
        return blocked
    }

}
