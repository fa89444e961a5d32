/*
 * Builds, checks and replays a JSON extension that carries cloud-sync state alongside a backup.
 * export gathers portable identities for tags and per-song markers, then the bindings, shadows and
 * operations of each sync scope, with restore-review scopes set apart as reviews, and validates
 * the result before returning it. restore validates first, maps each identity back to a local tag
 * or marker id, writes archived reviews with sync disabled, and then stores the whole extension,
 * minus its reviews, as a review shadow keyed by the manifest id. validate and the private helpers
 * enforce exact key sets, uniqueness, URL and UUID form, payload digests and a ban on credential
 * or path keys at any depth.
 */
package com.evrario.pitchplay.data.backup

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.evrario.pitchplay.data.db.CloudSyncBinding
import com.evrario.pitchplay.data.db.CloudSyncShadow
import com.evrario.pitchplay.data.db.PitchPlayDatabase
import com.evrario.pitchplay.data.db.SyncLocalIdentity
import com.evrario.pitchplay.data.db.Tag
import java.net.URI
import java.security.MessageDigest
import java.util.UUID

object CloudSyncBackup {
    /** Server recorded on restore review bindings and shadows. */
    private const val ARCHIVE_SERVER = "https://backup.pitchplay.invalid"
    private const val REVIEW = "backup_review"
    private val gson = GsonBuilder().serializeNulls().create()
    /**
     * Keys are lowercased and stripped of underscores before lookup, so "audio_path" and
     * "AccessToken" both match.
     */
    private val forbidden = setOf(
        "audiopath", "videopath", "localpath", "filepath", "password", "token", "accesstoken",
        "refreshtoken", "authorization",
    )
    /**
     * Only these operation states pass validate.
     */
    private val states = setOf("pending", "sending", "receipted", "needs_review", "auth_required", "deferred", "draft", "superseded")

    suspend fun export(db: PitchPlayDatabase, songIds: Set<String>): JsonObject {
        val dao = db.cloudSyncDao()
        val identities = JsonArray()
        dao.backupTags().forEach { tag ->
            identities.add(JsonObject().apply {
                addProperty("kind", "tag")
                // ensureIdentity supplies the stable uuid for the local tag id.
                addProperty("uuid", dao.ensureIdentity("tag", tag.id).uuid)
                addProperty("label", tag.name)
            })
        }
        // Songs are visited in sorted id order. Each marker's ordinal is its index after sorting
        // by positionMs, then id, so markers at 200 ms and 500 ms get ordinals 0 and 1. restore
        // repeats the same sort to find a marker by ordinal.
        songIds.sorted().forEach { songId ->
            db.jumpPointDao().getForSong(songId).sortedWith(compareBy({ it.positionMs }, { it.id }))
                .forEachIndexed { ordinal, marker ->
                    identities.add(JsonObject().apply {
                        addProperty("kind", "marker")
                        addProperty("uuid", dao.ensureIdentity("marker", marker.id).uuid)
                        addProperty("songId", songId)
                        addProperty("ordinal", ordinal)
                    })
                }
        }
        val bindings = JsonArray(); val shadows = JsonArray(); val operations = JsonArray(); val reviews = JsonArray()
        dao.bindings().forEach { binding ->
            val scopeShadows = dao.shadows(binding.server, binding.accountId, binding.scope)
            // Scopes from earlier restores contribute only their REVIEW shadows, as reviews. Their
            // bindings and operations are left out, and validate requires every exported shadow
            // and operation to name a binding listed in bindings.
            if (binding.scope.startsWith("restore-review:")) {
                scopeShadows.filter { it.entityType == REVIEW }.forEach { reviews.add(gson.toJsonTree(it)) }
            } else {
                bindings.add(gson.toJsonTree(binding))
                scopeShadows.forEach { shadows.add(gson.toJsonTree(it)) }
                dao.operations(binding.server, binding.accountId, binding.scope).forEach {
                    operations.add(gson.toJsonTree(it))
                }
            }
        }
        // Validating the built object makes export throw rather than return an archive that
        // restore would reject.
        return JsonObject().apply {
            // A fresh manifest id is drawn on every export, so two exports of the same data
            // differ.
            val manifestId = java.util.UUID.randomUUID().toString()
            addProperty("schema", 1); addProperty("manifestId", manifestId)
            add("identities", identities); add("bindings", bindings); add("shadows", shadows)
            add("operations", operations); add("reviews", reviews)
        }.also { validate(it) }
    }

    suspend fun restore(db: PitchPlayDatabase, extension: JsonObject, existingTagIds: Set<Long>) {
        validate(extension); val dao = db.cloudSyncDao()
        val deferredIdentities = JsonArray()
        extension.getAsJsonArray("identities").forEach { element ->
            val item = element.asJsonObject; val kind = item.text("kind"); val stable = item.text("uuid")
            val local = if (kind == "tag") {
                val label = item.text("label")
                // A tag is matched by name and is inserted only when no tag has that label.
                db.tagDao().getByName(label)?.id ?: db.tagDao().insertTag(Tag(name = label))
            } else {
                val songId = item.text("songId")
                // Ordinal 2 picks the third marker in position order. A song with fewer markers
                // makes restore throw.
                val marker = db.jumpPointDao().getForSong(songId)
                    .sortedWith(compareBy({ it.positionMs }, { it.id }))
                    .getOrNull(item.number("ordinal").toInt())
                    ?: error("Portable marker reference does not match restored songs")
                marker.id
            }
            // Markers and tag ids outside existingTagIds go through dedicated dao calls whose
            // result is used. For an existing tag, the mapping is written only if the local id has
            // no other uuid and the uuid belongs to no other local id.
            val restored = when {
                kind == "marker" -> dao.restoreMarkerIdentity(stable, local)
                local !in existingTagIds -> dao.restoreNewTagIdentity(stable, local)
                else -> {
                    val current = dao.identity(kind, local); val byUuid = dao.identityByUuid(kind, stable)
                    if ((current != null && current.uuid != stable) || (byUuid != null && byUuid.localId != local)) false
                    else { dao.putIdentity(SyncLocalIdentity(kind, local, stable)); true }
                }
            }
            if (!restored) deferredIdentities.add(item.deepCopy())
        }
        // Each archived review must equal any stored shadow with the same key. Replaying the same
        // archive passes, while diverging history throws. The binding is written before its
        // shadow, with sync disabled.
        extension.getAsJsonArray("reviews").forEach { element ->
            val review = gson.fromJson(element, CloudSyncShadow::class.java)
            val current = dao.shadow(review.server, review.accountId, review.scope, REVIEW, review.entityId)
            require(current == null || current == review) { "Archived restore review differs from retained history" }
            dao.putBinding(CloudSyncBinding(review.server, review.accountId, review.scope))
            dao.putShadow(review.copy(syncEnabled = false))
        }
        // The manifest id serves as account id, entity id and scope suffix under a fixed server.
        val manifestId = extension.text("manifestId"); val scope = "restore-review:$manifestId"
        // Reviews are removed because they are stored on their own above.
        val reviewJson = extension.deepCopy().also { it.remove("reviews") }.toString()
        val current = dao.shadow(ARCHIVE_SERVER, manifestId, scope, REVIEW, manifestId)
        // Restoring the same archive twice passes. Reusing a manifest id with different content
        // throws.
        require(current == null || current.shadowJson == reviewJson) { "Restore manifest was reused with different history" }
        dao.putBinding(CloudSyncBinding(ARCHIVE_SERVER, manifestId, scope))
        dao.putShadow(CloudSyncShadow(ARCHIVE_SERVER, manifestId, scope, REVIEW, manifestId, reviewJson,
            syncEnabled = false))
    }

    fun validate(extension: JsonObject) {
        require(extension.number("schema") == 1L) { "Unsupported cloud backup extension" }
        uuid(extension.text("manifestId"))
        // Any extra or missing top-level key fails.
        require(extension.keySet() == setOf("schema", "manifestId", "identities", "bindings", "shadows", "operations", "reviews"))
        // The whole tree is scanned for forbidden keys before the detailed checks.
        safe(extension)
        val identityReferences = mutableSetOf<String>(); val identityIds = mutableSetOf<String>()
        extension.array("identities").forEach {
            val item = it.asJsonObject; val kind = item.text("kind"); uuid(item.text("uuid"))
            require(identityIds.add(item.text("uuid"))) { "Duplicate stable identity" }
            // References must also be unique, so two tags with one label, or two markers with the
            // same song and ordinal, fail.
            val reference = if (kind == "tag") {
                require(item.keySet() == setOf("kind", "uuid", "label"))
                "tag:${item.text("label")}"
            } else {
                // An unknown kind throws IllegalStateException through check, not
                // IllegalArgumentException.
                check(kind == "marker") { "Unsupported portable identity" }
                require(item.keySet() == setOf("kind", "uuid", "songId", "ordinal"))
                val ordinal = item.number("ordinal")
                // The range keeps restore's toInt lossless.
                require(ordinal in 0..Int.MAX_VALUE)
                "marker:${item.text("songId")}:$ordinal"
            }
            require(identityReferences.add(reference)) { "Duplicate portable reference" }
        }
        // A binding key is the server, account and scope triple. Shadows and operations are
        // checked against bindings collected here.
        val bindingKeys = mutableSetOf<List<String>>()
        extension.array("bindings").forEach {
            val item = it.asJsonObject; require(bindingKeys.add(item.binding()))
            item.nullableText("generation"); item.nullableText("revision"); require(item.number("nextSequence") >= 0L)
        }
        val shadowKeys = mutableSetOf<List<String>>()
        extension.array("shadows").forEach {
            val item = it.asJsonObject; val binding = item.binding()
            require(binding in bindingKeys)
            // A shadow key adds entityType and entityId to its binding.
            require(shadowKeys.add(binding + item.text("entityType") + item.text("entityId")))
            item.shadow()
        }
        val operationIds = mutableSetOf<String>()
        extension.array("operations").forEach {
            val item = it.asJsonObject; require(item.binding() in bindingKeys); val id = item.text("operationId")
            uuid(id); require(operationIds.add(id)); item.text("entityType"); item.text("entityId"); item.text("generation")
            // Operations need a positive localEditSequence, while shadows also allow zero.
            item.nullableText("baseRevision"); require(item.number("localEditSequence") > 0L); require(item.text("state") in states)
            val payload = item.text("payloadJson", allowEmpty = false)
            // The payload must parse to a JSON object and carry no forbidden keys.
            val parsedPayload = BackupJson.parseValue(payload)
            require(parsedPayload.isJsonObject); safe(parsedPayload)
            // The digest is taken over the exact payload text, so a reformatted payload with the
            // same content fails.
            require(item.text("payloadDigest") == digest(payload)) { "Archived operation digest differs from its payload" }
            item.jsonText("receiptJson")
        }
        val reviewKeys = mutableSetOf<List<String>>()
        extension.array("reviews").forEach {
            val item = it.asJsonObject; val binding = item.binding()
            require(item.text("scope").startsWith("restore-review:") && item.text("entityType") == REVIEW)
            // syncEnabled is read as a boolean only after shadow() has confirmed it is one.
            require(reviewKeys.add(binding + item.text("entityId"))); item.shadow(); require(!item.get("syncEnabled").asBoolean)
        }
    }

    /** Ensures portable marker references stay inside the restored song boundary. */
    fun validateReferences(extension: JsonObject, songs: JsonArray) {
        // A missing or non-array jump_points counts as 0, so any marker reference to that song
        // fails.
        val markerCounts = songs.associate {
            val song = it.asJsonObject["song"].asJsonObject
            song.text("id") to (song["jump_points"]?.takeIf { element -> element.isJsonArray }?.asJsonArray?.size() ?: 0)
        }
        extension.array("identities").forEach {
            val item = it.asJsonObject
            if (item.text("kind") == "marker") {
                val count = markerCounts[item.text("songId")] ?: error("Portable marker song is missing")
                // With 3 jump points, ordinals 0 to 2 pass and 3 fails.
                require(item.number("ordinal") < count) { "Portable marker ordinal is outside the song" }
            }
        }
    }

    private fun JsonObject.binding(): List<String> {
        // The server must be https with a host, and with no user info or fragment.
        val server = text("server"); require(URI(server).scheme == "https" && URI(server).host != null && URI(server).userInfo == null && URI(server).fragment == null)
        // accountId must be a canonical UUID, and scope is capped at 512 characters.
        uuid(text("accountId")); val scope = text("scope"); require(scope.length <= 512)
        return listOf(server, text("accountId"), scope)
    }

    private fun JsonObject.shadow() {
        text("entityType"); text("entityId"); nullableText("generation"); nullableText("revision")
        require(number("localEditSequence") >= 0L)
        // A missing key gives null, which is not true, so it fails like a non-boolean value does.
        require(get("syncEnabled")?.let { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean } == true)
        // shadowJson is either null or a string that parses as JSON free of forbidden keys.
        jsonText("shadowJson")
    }

    /**
     * A missing or non-array member throws, and arrays over 100000 elements are rejected.
     */
    private fun JsonObject.array(name: String): JsonArray = (get(name)?.takeIf { it.isJsonArray }?.asJsonArray
        ?: error("Missing cloud backup $name")).also { require(it.size() <= 100_000) }

    private fun JsonObject.text(name: String, allowEmpty: Boolean = false): String {
        val value = get(name) ?: error("Missing $name")
        require(value.isJsonPrimitive && value.asJsonPrimitive.isString) { "Invalid $name" }
        // Empty strings are rejected unless allowEmpty is set.
        return value.asString.also { if (!allowEmpty) require(it.isNotEmpty()) }
    }

    /**
     * The key must be present. An explicit null gives null, and an empty string is allowed.
     */
    private fun JsonObject.nullableText(name: String): String? = if (!has(name)) throw IllegalArgumentException("Missing $name") else if (get(name).isJsonNull) null else text(name, allowEmpty = true)

    private fun JsonObject.jsonText(name: String) {
        nullableText(name)?.let { safe(BackupJson.parseValue(it)) }
    }

    private fun JsonObject.number(name: String): Long {
        val value = get(name) ?: error("Missing $name"); require(value.isJsonPrimitive && value.asJsonPrimitive.isNumber)
        // longValueExact throws ArithmeticException on fractions or values beyond Long, instead of
        // truncating them.
        return value.asBigDecimal.longValueExact()
    }

    /**
     * Only the canonical lowercase form passes. An uppercase UUID parses but prints back in
     * lowercase, so it fails.
     */
    private fun uuid(value: String) = require(UUID.fromString(value).toString() == value)
    /**
     * Gives the SHA-256 of the UTF-8 bytes as 64 lowercase hex characters, two per byte.
     */
    private fun digest(value: String) =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }

    private fun safe(value: JsonElement, depth: Int = 0) {
        // Depth also grows across embedded JSON strings, so nesting inside payloads counts toward
        // the limit of 64.
        require(depth < 64)
        if (value.isJsonObject) value.asJsonObject.entrySet().forEach { entry ->
            if (entry.key.lowercase().replace("_", "") in forbidden) throw IllegalArgumentException("Credentials and local paths cannot enter cloud backups")
            // These keys hold JSON as strings. Parsing and scanning them keeps forbidden keys from
            // hiding inside.
            if (entry.key in setOf("payloadJson", "shadowJson", "receiptJson") && !entry.value.isJsonNull) {
                require(entry.value.isJsonPrimitive && entry.value.asJsonPrimitive.isString)
                safe(BackupJson.parseValue(entry.value.asString), depth + 1)
            } else safe(entry.value, depth + 1)
        } else if (value.isJsonArray) value.asJsonArray.forEach { safe(it, depth + 1) }
    }
}
