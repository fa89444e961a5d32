/*
 * STAND-IN (tests and runs only): the sync service at sync.pitchplay.example — the account endpoints
 * that CloudAccountClient calls (sign-in, renewal, devices, revocation) and the private library
 * endpoints under /api/v2/library that PersonalSyncClient calls. Accounts are only those that a test
 * or the start command registers (addAccount); each account holds its own library: a generation, a
 * linear list of revisions, operations applied once per operation id with a stored receipt, a
 * conflict when another device changed the same song, tag or order after the operation's base,
 * history with undo as a new revision, and the promotion of a legacy library.
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.io.File
import java.time.Instant
import java.util.UUID

class CloudHosts(server: ReplacementServer) : Area {
    private class Account(val userId: String, val username: String, val password: String) {
        var library = Library()
    }

    private class Device(val id: String, val userId: String, val nickname: String) {
        var revoked = false
        var lastContact: Instant = Instant.now()
    }

    private class Session(val token: String, val device: Device, val expires: Instant)

    /** What one revision wrote: the device, the entities it touched and the songs after it. */
    private class Revision(val id: String, val at: Instant, val device: String, val touched: Set<String>, val songs: JsonObject, val reviewable: Boolean)

    private class Library {
        var generation: String = UUID.randomUUID().toString()
        val revisions = mutableListOf<Revision>()
        var songs = JsonObject()
        var tags = JsonObject()
        var order = JsonArray()
        val conflicts = JsonObject()
        val receipts = JsonObject()
        var legacy: JsonObject? = null
        val revision: String? get() = revisions.lastOrNull()?.id
    }

    private val accounts = mutableMapOf<String, Account>()
    private val devices = mutableMapOf<String, Device>()
    private val sessions = mutableMapOf<String, Session>()

    /** How long a session lasts from sign-in or renewal. */
    @Volatile
    var sessionSeconds: Long = 30L * 24 * 3600

    init {
        server.route(SYNC_HOST, "POST", "/api/v1/account/") { synchronized(this) { account(it) } }
        server.route(SYNC_HOST, "GET", "/api/v1/account/") { synchronized(this) { account(it) } }
        server.route(SYNC_HOST, "GET", "/api/v2/library") { synchronized(this) { library(it) } }
        server.route(SYNC_HOST, "POST", "/api/v2/library") { synchronized(this) { library(it) } }
    }

    /** Registers an account that can sign in; returns its user id. */
    @Synchronized
    fun addAccount(username: String, password: String): String {
        require(username !in accounts) { "Account $username exists" }
        return Account(UUID.randomUUID().toString(), username, password).also { accounts[username] = it }.userId
    }

    /**
     * Gives the account a legacy library that must be promoted before use: songs
     * {id: {title, jumpPoints[{id?, positionMs, label}], tags[label], playCount, playEvents{}, deleted, sortOrder}}
     * and conflicts {id: {status}}.
     */
    @Synchronized
    fun addLegacyLibrary(username: String, songs: JsonObject, conflicts: JsonObject = JsonObject()) {
        val source = JsonObject().apply {
            add("songs", songs.deepCopy())
            add("conflicts", conflicts.deepCopy())
            addProperty("sourceRevision", sha1("legacy:${UUID.randomUUID()}"))
        }
        source.addProperty("sourceDigest", sha256(source.toString()))
        account(username).library.legacy = source
    }

    /** Restores the account's library from nothing, as a server recovery would: a new generation. */
    @Synchronized
    fun recover(username: String) {
        account(username).library = Library()
    }

    /** The user id of the request's bearer session and its library's generation; 401 without a valid session. */
    @Synchronized
    fun signedIn(exchange: StubExchange): Pair<String, String> = authorize(exchange).device.userId
        .let { userId -> userId to accounts.values.first { it.userId == userId }.library.generation }

    /** The account's library as GET /api/v2/library gives it. */
    @Synchronized
    fun snapshot(username: String): JsonObject = snapshot(account(username).library)

    override fun reset() = synchronized(this) {
        accounts.clear()
        devices.clear()
        sessions.clear()
        sessionSeconds = 30L * 24 * 3600
    }

    override fun load(section: JsonObject, baseDir: File) {
        section.getAsJsonArray("accounts")?.forEach {
            val account = it.asJsonObject
            addAccount(account["username"].asString, account["password"].asString)
            account.getAsJsonObject("legacySongs")?.let { songs -> addLegacyLibrary(account["username"].asString, songs) }
        }
        section.get("sessionSeconds")?.let { sessionSeconds = it.asLong }
    }

    private fun account(username: String) = accounts[username] ?: error("No account $username")

    /** For the group routes (GroupHosts): the user id and name of the bearer token's session; a 401 otherwise. */
    internal fun user(exchange: StubExchange): Pair<String, String> {
        val userId = authorize(exchange).device.userId
        return userId to accounts.values.first { it.userId == userId }.username
    }

    internal fun hasUser(userId: String) = accounts.values.any { it.userId == userId }

    /** For the group routes: the user's library generation, revision and songs (not copied). */
    internal fun libraryOf(userId: String): Triple<String, String?, JsonObject> =
        accounts.values.first { it.userId == userId }.library.let { Triple(it.generation, it.revision, it.songs) }

    // ---- account endpoints

    private fun account(exchange: StubExchange) {
        when (exchange.method to exchange.path) {
            "POST" to "/api/v1/account/login" -> {
                val body = exchange.bodyJson()
                val account = accounts[body.text("username")]?.takeIf { it.password == body.text("password") }
                    ?: throw HttpError(401, "Unknown username or wrong password")
                val nickname = body.text("nickname").take(100)
                val device = Device(UUID.randomUUID().toString(), account.userId, nickname).also { devices[it.id] = it }
                exchange.json(200, session(device, account))
            }
            "POST" to "/api/v1/account/refresh" -> {
                val session = authorize(exchange)
                sessions.remove(session.token)
                exchange.json(200, session(session.device, accounts.values.first { it.userId == session.device.userId }))
            }
            "GET" to "/api/v1/account/devices" -> exchange.json(200, devicesOf(authorize(exchange).device.userId))
            "POST" to "/api/v1/account/revoke" -> {
                val session = authorize(exchange)
                val device = devices[exchange.bodyJson().text("deviceId")]
                    ?.takeIf { it.userId == session.device.userId }
                    ?: throw HttpError(404, "No such device")
                device.revoked = true
                sessions.values.removeIf { it.device == device }
                exchange.json(200, devicesOf(session.device.userId))
            }
            else -> throw HttpError(404, "No account route ${exchange.path}")
        }
    }

    private fun session(device: Device, account: Account): JsonObject {
        val session = Session(UUID.randomUUID().toString() + UUID.randomUUID(), device, Instant.now().plusSeconds(sessionSeconds))
        sessions[session.token] = session
        return JsonObject().apply {
            addProperty("token", session.token)
            addProperty("userId", account.userId)
            addProperty("deviceId", device.id)
            addProperty("username", account.username)
            addProperty("expires", session.expires.toString())
        }
    }

    private fun devicesOf(userId: String) = JsonObject().apply {
        add("devices", JsonArray().apply {
            devices.values.filter { it.userId == userId }.forEach { device ->
                add(JsonObject().apply {
                    addProperty("id", device.id)
                    addProperty("nickname", device.nickname)
                    addProperty("revoked", device.revoked)
                    addProperty("lastContact", device.lastContact.toString())
                })
            }
        })
    }

    /** The session of the bearer token; an unknown, expired or revoked one is a 401. */
    private fun authorize(exchange: StubExchange): Session {
        val token = exchange.header("Authorization")?.removePrefix("Bearer ")
        val session = sessions[token]?.takeIf { !it.device.revoked && it.expires.isAfter(Instant.now()) }
            ?: throw HttpError(401, "Sign in again")
        session.device.lastContact = Instant.now()
        return session
    }

    // ---- private library endpoints

    private fun library(exchange: StubExchange) {
        val session = authorize(exchange)
        val library = accounts.values.first { it.userId == session.device.userId }.library
        val device = session.device.id
        val path = exchange.path
        if (exchange.method == "GET" && path == "/api/v2/library/promote") return exchange.json(200, promotionPreview(library))
        if (exchange.method == "POST") {
            if (exchange.header("X-PitchPlay-Generation") != library.generation) fail(409, "generation_changed")
            if (path == "/api/v2/library/promote") return exchange.json(200, receipted(library, exchange.bodyJson()) { promote(library, it, device) })
        }
        if (library.legacy != null) fail(409, "promotion_required")
        when {
            exchange.method == "GET" && path == "/api/v2/library" -> exchange.json(200, snapshot(library))
            exchange.method == "POST" && path == "/api/v2/library/operations" ->
                exchange.json(200, receipted(library, exchange.bodyJson()) { apply(library, it, device) })
            exchange.method == "GET" && path == "/api/v2/library/history" ->
                exchange.json(200, history(library, exchange.query["limit"]?.toIntOrNull() ?: 20, exchange.query["before"]))
            exchange.method == "GET" && path.startsWith("/api/v2/library/history/") ->
                exchange.json(200, historyDetail(library, path.substringAfterLast('/'), exchange.query["songId"] ?: fail(400, "song_required")))
            exchange.method == "POST" && path == "/api/v2/library/history/preview" -> exchange.json(200, undoPreview(library, exchange.bodyJson()))
            exchange.method == "POST" && path == "/api/v2/library/history/undo" ->
                exchange.json(200, receipted(library, exchange.bodyJson()) { undo(library, it, device) })
            else -> fail(404, "unknown_route")
        }
    }

    private fun snapshot(library: Library) = JsonObject().apply {
        addProperty("generation", library.generation)
        addProperty("revision", library.revision)
        add("songs", library.songs.deepCopy())
        add("tags", library.tags.deepCopy())
        add("order", library.order.deepCopy())
        add("conflicts", library.conflicts.deepCopy())
        add("receipts", library.receipts.deepCopy())
    }

    /**
     * An operation id that already has a receipt gets the same receipt again and changes nothing;
     * otherwise [block] gives the receipt, which is kept under the id.
     */
    private fun receipted(library: Library, body: JsonObject, block: (JsonObject) -> JsonObject): JsonObject {
        val id = body.text("id").also { runCatching { UUID.fromString(it) }.getOrElse { fail(400, "invalid_id") } }
        val receipt = library.receipts.getAsJsonObject(id) ?: block(body).also {
            it.addProperty("id", id)
            library.receipts.add(id, it)
        }
        return JsonObject().apply {
            addProperty("generation", library.generation)
            addProperty("revision", library.revision)
            add("receipt", receipt.deepCopy())
        }
    }

    /** Commits the library's current songs as a new revision made by [device]. */
    private fun commit(library: Library, device: String, touched: Set<String>, reviewable: Boolean = true): JsonObject {
        val id = sha1("${library.generation}:${library.revisions.size}:${UUID.randomUUID()}")
        library.revisions += Revision(id, Instant.now(), device, touched, library.songs.deepCopy(), reviewable)
        return JsonObject().apply {
            addProperty("status", "applied")
            addProperty("revision", id)
        }
    }

    /**
     * A conflict when another device changed [entity] in a revision after [base]; the operation is
     * then kept as an open conflict and not applied.
     */
    private fun conflict(library: Library, entity: String, base: String?, device: String, operation: JsonObject): JsonObject? {
        val from = if (base == null) 0 else library.revisions.indexOfFirst { it.id == base }.takeIf { it >= 0 }?.plus(1)
            ?: fail(409, "unknown_base")
        if (library.revisions.drop(from).none { entity in it.touched && it.device != device }) return null
        val conflictId = UUID.randomUUID().toString()
        library.conflicts.add(conflictId, JsonObject().apply {
            addProperty("status", "open")
            add("operation", JsonObject().apply {
                operation.get("songId")?.let { add("songId", it) }
                add("kind", operation["kind"])
            })
            addProperty("base", base)
            addProperty("revision", library.revision)
        })
        return JsonObject().apply {
            addProperty("status", "conflict")
            addProperty("conflictId", conflictId)
        }
    }

    private fun apply(library: Library, op: JsonObject, device: String): JsonObject {
        val kind = op.text("kind")
        val base = op.get("base")?.takeUnless { it.isJsonNull }?.asString
        if (kind == "conflict.resolve") {
            val conflict = library.conflicts.getAsJsonObject(op.text("conflictId"))?.takeIf { it.text("status") == "open" }
                ?: fail(409, "conflict_not_open")
            if (op.get("expectedRevision")?.takeUnless { it.isJsonNull }?.asString != library.revision) fail(409, "revision_changed")
            conflict.addProperty("status", "resolved")
            return commit(library, device, emptySet())
        }
        val entity = when (kind) {
            "tag.put" -> "tag:" + op.text("tagId")
            "library.order" -> "order"
            else -> "song:" + op.text("songId")
        }
        if (kind != "play.events") conflict(library, entity, base, device, op)?.let { return it }
        val songId = op.get("songId")?.asString
        val song = songId?.let { library.songs.getAsJsonObject(it) }
        fun existing() = song ?: fail(404, "unknown_song")
        when (kind) {
            "song.patch", "catalog.adopt" -> {
                val target = song ?: newSong().also {
                    library.songs.add(songId!!, it)
                    library.order.add(songId)
                }
                if (kind == "catalog.adopt") {
                    // The song's source: the group, its catalog revision and every decision so far.
                    val ancestry = target.getAsJsonObject("ancestry") ?: JsonObject().also { target.add("ancestry", it) }
                    val record = ancestry.getAsJsonObject(op.text("groupId")) ?: JsonObject().also { ancestry.add(op.text("groupId"), it) }
                    record.add("catalogRevision", op["catalogRevision"])
                    val decisions = record.getAsJsonObject("decisions") ?: JsonObject().also { record.add("decisions", it) }
                    op.getAsJsonObject("decisions").entrySet().forEach { (id, decision) -> decisions.add(id, decision) }
                }
                op.getAsJsonObject("changes").entrySet().forEach { (field, value) ->
                    when (field) {
                        "markers" -> value.asJsonObject.entrySet().forEach { (id, marker) -> target.getAsJsonObject("markers").add(id, marker.deepCopy()) }
                        in SONG_FIELDS -> target.add(field, value.deepCopy())
                        else -> fail(400, "unknown_field")
                    }
                }
            }
            "song.remove" -> {
                existing().addProperty("tombstone", Instant.now().toString())
                library.order.remove(JsonPrimitive(songId))
            }
            "song.restore" -> {
                existing().add("tombstone", JsonNull.INSTANCE)
                if (!library.order.contains(JsonPrimitive(songId))) library.order.add(songId)
            }
            "marker.put" -> existing().getAsJsonObject("markers").add(op.text("markerId"), JsonObject().apply {
                add("positionMs", op["positionMs"])
                add("label", op["label"])
            })
            "marker.remove" -> existing().getAsJsonObject("markers").getAsJsonObject(op.text("markerId"))?.addProperty("deleted", true)
            "play.baseline" -> existing().add("playBaseline", JsonObject().apply {
                add("count", op["count"])
                add("baselineId", op["baselineId"])
                add("sourceImportIds", op["sourceImportIds"] ?: JsonArray())
            })
            "play.events" -> {
                val events = existing().getAsJsonObject("playEvents")
                op.getAsJsonObject("events").entrySet().forEach { (id, at) -> events.add(id, at) }
                events.entrySet().maxOfOrNull { it.value.asLong }?.let { latest ->
                    val last = song!!.get("lastPlayedAt")?.takeUnless { it.isJsonNull }?.asLong ?: 0L
                    song.addProperty("lastPlayedAt", maxOf(last, latest))
                }
            }
            "song.tags" -> {
                val tagIds = op.getAsJsonArray("tagIds")
                if (tagIds.any { !library.tags.has(it.asString) }) fail(409, "unknown_tag")
                existing().add("tagIds", tagIds.deepCopy())
            }
            "tag.put" -> library.tags.add(op.text("tagId"), JsonObject().apply { add("label", op["label"]) })
            "library.order" -> {
                val ids = op.getAsJsonArray("songIds")
                if (ids.any { !library.songs.has(it.asString) }) fail(409, "unknown_song")
                library.order = ids.deepCopy()
            }
            else -> fail(400, "unknown_kind")
        }
        return commit(library, device, setOf(entity))
    }

    private fun newSong() = JsonObject().apply {
        addProperty("title", "")
        add("artist", JsonNull.INSTANCE)
        addProperty("url", "")
        addProperty("durationSec", 0)
        add("lyrics", JsonNull.INSTANCE)
        addProperty("lyricsSource", "none")
        addProperty("pitchSemitones", 0)
        addProperty("speedPercent", 100)
        addProperty("metronomeBpm", 120)
        addProperty("metronomeTimeSig", "4/4")
        add("audio", JsonNull.INSTANCE)
        add("video", JsonNull.INSTANCE)
        addProperty("addedAt", 0L)
        add("lastPlayedAt", JsonNull.INSTANCE)
        add("ancestry", JsonObject())
        add("playEvents", JsonObject())
        add("playBaseline", JsonObject().apply { addProperty("count", 0) })
        add("markers", JsonObject())
        add("tagIds", JsonArray())
        add("tombstone", JsonNull.INSTANCE)
    }

    // ---- history

    private fun history(library: Library, limit: Int, before: String?): JsonObject {
        val end = if (before == null) library.revisions.size else library.revisions.indexOfFirst { it.id == before }
            .takeIf { it >= 0 } ?: fail(404, "unknown_revision")
        val page = library.revisions.subList(maxOf(0, end - limit.coerceIn(1, 100)), end).asReversed()
        return JsonObject().apply {
            addProperty("generation", library.generation)
            add("entries", JsonArray().apply {
                page.forEach { revision ->
                    add(JsonObject().apply {
                        addProperty("revision", revision.id)
                        addProperty("committedAt", revision.at.toString())
                        addProperty("reviewable", revision.reviewable)
                    })
                }
            })
            addProperty("next", page.lastOrNull()?.takeIf { library.revisions.first() != it }?.id)
        }
    }

    /** A song's text fields as they stood after [revision]. */
    private fun fieldsAt(library: Library, revision: String, songId: String): JsonObject {
        val found = library.revisions.firstOrNull { it.id == revision } ?: fail(404, "unknown_revision")
        val song = found.songs.getAsJsonObject(songId) ?: fail(404, "unknown_song")
        return JsonObject().apply { HISTORY_FIELDS.forEach { add(it, song[it]?.deepCopy() ?: JsonNull.INSTANCE) } }
    }

    private fun historyDetail(library: Library, revision: String, songId: String) = JsonObject().apply {
        addProperty("generation", library.generation)
        addProperty("revision", revision)
        add("fields", fieldsAt(library, revision, songId))
        val current = library.songs.getAsJsonObject(songId)
        val then = library.revisions.first { it.id == revision }.songs.getAsJsonObject(songId)
        add("media", JsonObject().apply {
            listOf("audio", "video").forEach { role ->
                val old = then[role]?.takeUnless { it.isJsonNull } ?: return@forEach
                add(role, JsonObject().apply { addProperty("status", if (current?.get(role) == old) "available" else "replaced") })
            }
        })
    }

    /** The values that undoing [fields] of a song to [revision] writes, with the digest that confirms them. */
    private fun undoChanges(library: Library, body: JsonObject): Pair<JsonObject, String> {
        val fields = body.getAsJsonArray("fields").map { it.asString }
        if (fields.isEmpty() || fields.any { it !in HISTORY_FIELDS }) fail(400, "invalid_fields")
        val then = fieldsAt(library, body.text("revision"), body.text("songId"))
        val changes = JsonObject().apply { fields.sorted().forEach { add(it, then[it]) } }
        return changes to sha256("${body.text("revision")}:${body.text("songId")}:$changes")
    }

    private fun undoPreview(library: Library, body: JsonObject): JsonObject {
        val (changes, digest) = undoChanges(library, body)
        return JsonObject().apply {
            addProperty("generation", library.generation)
            addProperty("base", library.revision)
            add("revision", body["revision"])
            add("songId", body["songId"])
            add("fields", body["fields"])
            addProperty("reviewDigest", digest)
            add("changes", changes)
        }
    }

    private fun undo(library: Library, body: JsonObject, device: String): JsonObject {
        val (changes, digest) = undoChanges(library, body)
        if (body.text("reviewDigest") != digest) fail(409, "review_changed")
        val songId = body.text("songId")
        val base = body.get("base")?.takeUnless { it.isJsonNull }?.asString
        conflict(library, "song:$songId", base, device, JsonObject().apply {
            addProperty("songId", songId)
            addProperty("kind", "history.undo")
        })?.let { return it }
        val song = library.songs.getAsJsonObject(songId) ?: fail(404, "unknown_song")
        changes.entrySet().forEach { (field, value) ->
            if (field == "markers") {
                // Markers the restored version lacks are removed; its own come back as they were.
                val markers = song.getAsJsonObject("markers")
                markers.entrySet().filter { !value.asJsonObject.has(it.key) }.forEach { it.value.asJsonObject.addProperty("deleted", true) }
                value.asJsonObject.entrySet().forEach { markers.add(it.key, it.value.deepCopy()) }
            } else {
                song.add(field, value.deepCopy())
            }
        }
        return commit(library, device, setOf("song:$songId"))
    }

    // ---- legacy promotion

    private fun promotionPreview(library: Library): JsonObject {
        val legacy = library.legacy ?: fail(409, "already_promoted")
        return legacy.deepCopy().apply { addProperty("generation", library.generation) }
    }

    /** Turns the legacy library into this account's private library, once, as its first revision. */
    private fun promote(library: Library, body: JsonObject, device: String): JsonObject {
        val legacy = library.legacy ?: fail(409, "already_promoted")
        if (body.get("expectedRevision")?.asString != legacy.text("sourceRevision")) fail(409, "revision_changed")
        if (legacy.getAsJsonObject("conflicts").entrySet().any { it.value.asJsonObject.text("status") != "resolved" }) fail(409, "legacy_conflicts")
        body.getAsJsonObject("migration")?.let { migration ->
            if (migration.text("sourceDigest") != legacy.text("sourceDigest")) fail(409, "source_changed")
            val plans = migration.getAsJsonObject("songs")
            if (plans.keySet() != legacy.getAsJsonObject("songs").keySet()) fail(400, "songs_differ")
            for ((id, value) in legacy.getAsJsonObject("songs").entrySet()) {
                val old = value.asJsonObject
                val plan = plans.getAsJsonObject(id)
                val jumpPoints = old.getAsJsonArray("jumpPoints") ?: JsonArray()
                val markerIds = plan.getAsJsonArray("markerIds")
                if (markerIds.size() != jumpPoints.size()) fail(400, "markers_differ")
                library.songs.add(id, newSong().apply {
                    addProperty("title", old.get("title")?.asString ?: id)
                    add("markers", JsonObject().apply {
                        jumpPoints.forEachIndexed { i, point ->
                            add(markerIds[i].asString, JsonObject().apply {
                                add("positionMs", point.asJsonObject["positionMs"])
                                add("label", point.asJsonObject["label"])
                            })
                        }
                    })
                    add("tagIds", JsonArray().apply {
                        plan.getAsJsonArray("tags").map { it.asJsonObject }.distinctBy { it.text("id") }.forEach { tag ->
                            library.tags.add(tag.text("id"), JsonObject().apply { add("label", tag["label"]) })
                            add(tag.text("id"))
                        }
                    })
                    add("playEvents", old.getAsJsonObject("playEvents")?.deepCopy() ?: JsonObject())
                    add("playBaseline", plan.getAsJsonObject("playBaseline").deepCopy())
                    if (old.get("deleted")?.asBoolean == true) addProperty("tombstone", Instant.now().toString())
                })
            }
            library.order = migration.getAsJsonArray("order").deepCopy()
        }
        library.legacy = null
        return commit(library, device, library.songs.keySet().map { "song:$it" }.toSet(), reviewable = false)
    }

    private fun JsonObject.text(name: String): String =
        get(name)?.takeUnless { it.isJsonNull }?.asString ?: fail(400, "missing_$name")

    private fun sha1(text: String) = hex(text.toByteArray(), "SHA-1")

    private fun sha256(text: String) = hex(text.toByteArray())

    private companion object {
        val SONG_FIELDS = setOf(
            "title", "artist", "url", "durationSec", "lyrics", "lyricsSource", "pitchSemitones", "speedPercent",
            "metronomeBpm", "metronomeTimeSig", "addedAt", "lastPlayedAt", "audio", "video",
        )
        val HISTORY_FIELDS = setOf(
            "title", "artist", "url", "durationSec", "lyrics", "lyricsSource", "pitchSemitones", "speedPercent",
            "metronomeBpm", "metronomeTimeSig", "markers", "tagIds",
        )
    }
}
