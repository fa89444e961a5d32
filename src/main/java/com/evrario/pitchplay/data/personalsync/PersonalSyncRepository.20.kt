package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.evrario.pitchplay.data.db.JumpPoint
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import com.evrario.pitchplay.data.db.Song
import com.evrario.pitchplay.data.db.SongTag
import com.evrario.pitchplay.data.db.SyncLocalIdentity
import com.evrario.pitchplay.data.db.Tag

class PersonalSyncRepository(
    internal val db: PitchPlayDatabase,
) {

    // Writes one song, with its markers and tags, into the local database; a null value deletes the song.
    internal suspend fun writeSong(id: String, value: JsonObject?, tags: JsonObject, position: Long) {
        val old = db.songDao().getById(id)
        if (value == null) {
            if (old != null) db.songDao().delete(old)
            return
        }
        // audioPath, videoPath and sortOrder are local-only and come from the existing row. A new
        // song takes position, clamped so -1 becomes 0.
        val song = Song(
            id = id,
            url = value["url"].asString,
            title = value["title"].asString,
            artist = value["artist"].stringOrNull(),
            durationSec = value["durationSec"].asInt,
            pitchSemitones = value["pitchSemitones"].asInt,
            speedPercent = value["speedPercent"].asInt,
            metronomeBpm = value["metronomeBpm"].asInt,
            metronomeTimeSig = value["metronomeTimeSig"].asString,
            audioPath = old?.audioPath ?: "",
            videoPath = old?.videoPath,
            lyrics = value["lyrics"].stringOrNull(),
            lyricsSource = value["lyricsSource"].asString,
            addedAt = value["addedAt"].asLong,
            lastPlayedAt = value["lastPlayedAt"]?.takeUnless { it.isJsonNull }?.asLong,
            playCount = value["playCount"].asInt,
            sortOrder = old?.sortOrder ?: position.coerceAtLeast(0),
            modifiedAt = System.currentTimeMillis(),
        )
        db.songDao().upsert(song)

        // A missing "markers" object counts as empty, so all of this song's markers are removed.
        val desiredMarkers = value.getAsJsonObject("markers") ?: JsonObject()
        // ensureIdentity gives every local marker a uuid. Any marker whose uuid is absent from the
        // payload is deleted, including markers never synced before.
        db.jumpPointDao().getForSong(id).forEach { marker ->
            val uuid = getDao().ensureIdentity("marker", marker.id).uuid
            if (!desiredMarkers.has(uuid)) db.jumpPointDao().delete(marker)
        }
        desiredMarkers.entrySet().forEach { (uuid, markerValue) ->
            val marker = markerValue.asJsonObject
            val binding = getDao().identityByUuid("marker", uuid)
            if (binding == null) {
                val markerId = db.jumpPointDao().insert(
                    JumpPoint(
                        songId = id,
                        positionMs = marker["positionMs"].asLong,
                        label = marker["label"].asString,
                    ),
                )
                getDao().putIdentity(
                    SyncLocalIdentity(
                        entityType = "marker",
                        localId = markerId,
                        uuid = uuid,
                    ),
                )
            } else {
                val existing = db.jumpPointDao().getForSong(id).firstOrNull { it.id == binding.localId }
                if (existing != null) {
                    db.jumpPointDao().update(
                        existing.copy(
                            positionMs = marker["positionMs"].asLong,
                            label = marker["label"].asString,
                        ),
                    )
                } else {
                    // A binding whose row id still exists under another song fails the write
                    // rather than moving that marker here. Otherwise the row is re-created with
                    // the bound id, so the existing identity stays valid.
                    require(db.jumpPointDao().getAll().none { it.id == binding.localId }) {
                        "Marker row identity belongs to another song"
                    }
                    db.jumpPointDao().insert(
                        JumpPoint(
                            id = binding.localId,
                            songId = id,
                            positionMs = marker["positionMs"].asLong,
                            label = marker["label"].asString,
                        ),
                    )
                }
            }
        }

        // A set, so a uuid listed twice links its tag only once.
        val desiredTagIds = buildSet {
            value.getAsJsonArray("tagIds")?.forEach { element ->
                val uuid = element.asString
                val binding = getDao().identityByUuid("tag", uuid)
                // Every listed tag uuid must have a label in tags, or the whole write fails.
                val incoming = tags.getAsJsonObject(uuid)?.get("label")?.asString
                    ?: error("Incoming tag is unavailable")
                val localId = if (binding != null) {
                    val tag = checkNotNull(db.tagDao().getById(binding.localId)) {
                        "The tag identity needs review"
                    }
                    // A server rename is applied only when the local name still equals the label
                    // in the last stored "tags" shadow, meaning it was not edited locally since
                    // then. It also needs the new name to be free or already held by this same
                    // tag.
                    if (tag.name != incoming) {
                        val active = checkNotNull(this@PersonalSyncRepository.binding(owner()))
                        val shadow = getDao().shadow(
                            active.server,
                            active.accountId,
                            active.scope,
                            "library",
                            "tags",
                        )
                        val shadowLabel = shadow?.shadowJson?.let {
                            JsonParser.parseString(it).asJsonObject.getAsJsonObject(uuid)?.get("label")?.asString
                        }
                        require(tag.name == shadowLabel) {
                            "The tag '${tag.name}' was also edited locally; review its label before applying the server rename"
                        }
                        val namedId = db.tagDao().getByName(incoming)?.id
                        require(namedId == null || namedId == binding.localId) {
                            "The renamed tag '$incoming' has another local identity; review before linking"
                        }
                        db.tagDao().updateName(binding.localId, incoming)
                    }
                    binding.localId
                } else {
                    // An unbound incoming tag whose name already exists locally fails the write
                    // instead of being merged into that tag.
                    require(db.tagDao().getByName(incoming) == null) {
                        "A tag named '$incoming' already has a local identity; review before linking"
                    }
                    db.tagDao().insertTag(Tag(name = incoming)).also { tagId ->
                        check(tagId != -1L)
                        getDao().putIdentity(
                            SyncLocalIdentity(
                                entityType = "tag",
                                localId = tagId,
                                uuid = uuid,
                            ),
                        )
                    }
                }
                add(localId)
            }
        }
        // Links not in the payload are removed before the desired ones are linked.
        db.tagDao().getTagsForSong(id).forEach { tag ->
            if (tag.id !in desiredTagIds) db.tagDao().unlink(id, tag.id)
        }
        desiredTagIds.forEach { tagId -> db.tagDao().linkSongTag(SongTag(id, tagId)) }
    }
}
