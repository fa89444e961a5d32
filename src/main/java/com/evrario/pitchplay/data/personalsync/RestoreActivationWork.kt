package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.evrario.pitchplay.data.db.CloudSyncBinding
import com.evrario.pitchplay.data.db.CloudSyncShadow

private class RestoreActivationWork(
    private val repository: PersonalSyncRepository,
    private val user: String,
    private val source: JsonObject,
    private val archive: JsonObject,
    private val selected: Set<String>
) {
    suspend operator fun invoke() {
        // Throws before any write if the local image no longer matches the one reviewed, so
        // restore never applies over edits made after review.
        require(repository.capture.image() == repository.restoreLocal) {
            "Local edits changed during restore review; review again"
        }
        // With no stored binding, a new one takes its generation and revision from the source.
        val binding = repository.binding(user) ?: CloudSyncBinding("https://sync.pitchplay.example", user, "private", PersonalSyncRepository.stringOrNull(source["generation"]), PersonalSyncRepository.stringOrNull(source["revision"]))
        repository.dao.putBinding(binding)
        // Only shadows for this binding's server and scope and this user are used.
        val live = archive.getAsJsonArray("shadows").map { it.asJsonObject }.filter {
            it["server"].asString == binding.server && it["accountId"].asString == user && it["scope"].asString == binding.scope
        }
        for (songId in selected) {
            // Zero or several matching song shadows both give null, so no markers are checked and
            // the shadow JSON is stored as null.
            val songShadowJson = live.singleOrNull {
                it["entityType"].asString == "song" && it["entityId"].asString == songId
            }
            val songShadow = PersonalSyncRepository.stringOrNull(songShadowJson?.get("shadowJson"))
            val markerRecord = songShadow?.let(JsonParser::parseString)?.asJsonObject
                ?.getAsJsonObject("markers")
                ?.keySet()
                .orEmpty()
            // Every restored marker that is already linked locally must belong to this song.
            for (markerUuid in markerRecord) {
                val identity = repository.dao.identityByUuid("marker", markerUuid)
                require(identity == null || repository.db.jumpPointDao().getForSong(songId).any { marker -> marker.id == identity.localId }) { "A restored marker identity maps to another song; review identity linking first" }
            }
            val existing = repository.dao.shadow(binding.server, user, binding.scope, "song", songId)
            // Keeps the other fields of an existing row and marks it rejected.
            repository.dao.putShadow((existing ?: CloudSyncShadow(binding.server, user, binding.scope, "song", songId)).copy(shadowJson = songShadow, revision = PersonalSyncRepository.stringOrNull(songShadowJson?.get("revision")), generation = PersonalSyncRepository.stringOrNull(songShadowJson?.get("generation")), rejected = true))
            repository.dao.putShadow(CloudSyncShadow(binding.server, user, binding.scope, "local_conflict", songId, JsonObject().apply { addProperty("restored", true) }.toString(), binding.revision, binding.generation))
            val merged = songShadow?.let(JsonParser::parseString)?.asJsonObject
                ?.getAsJsonObject("playEvents")?.deepCopy() ?: JsonObject()
            for (operationJson in archive.getAsJsonArray("operations").map { it.asJsonObject }.filter {
                it["entityId"].asString == songId && it["accountId"].asString == user && it["scope"].asString == binding.scope
            }) {
                val payload = JsonParser.parseString(operationJson["payloadJson"].asString).asJsonObject
                // Later events replace earlier ones with the same id: shadow {a:1} plus
                // "local.play" for a at 2 gives {a:2}. Other or missing kinds are ignored.
                when (payload["kind"]?.asString) {
                    "local.play" -> merged.add(payload["eventId"].asString, payload["at"])
                    "play.events" -> payload.getAsJsonObject("events").entrySet().forEach { (id, timestamp) -> merged.add(id, timestamp) }
                }
            }
            repository.dao.putShadow(CloudSyncShadow(binding.server, user, binding.scope, "restored_plays", songId, merged.toString(), binding.revision, binding.generation))
        }
    }
}
