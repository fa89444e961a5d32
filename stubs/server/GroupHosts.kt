/*
 * STAND-IN (tests and runs only): the group catalog routes of the sync service at
 * sync.pitchplay.example that GroupCatalogClient calls — groups, members, join requests, the shared
 * catalog, proposals, curator review, withdrawal, adoption preview and the curator role. Accounts,
 * sessions and private libraries are those of CloudHosts. Each group has one curator (a member);
 * members propose changes, the curator accepts or declines each change, and accepted changes make
 * a new catalog revision. A POST whose body carries an "id" is answered once: a resend with the same
 * id gets the first answer and changes nothing.
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.io.File
import java.util.UUID

class GroupHosts(server: ReplacementServer, private val cloud: CloudHosts) : Area {
    private class Group(val id: String, val slug: String, val name: String, var curator: String) {
        val members = linkedSetOf(curator)
        var revision = 0
        val songs = JsonObject()
        val changes = JsonObject()
        val proposals = JsonObject()
    }

    private val groups = linkedMapOf<String, Group>()
    private val requests = mutableListOf<JsonObject>()
    private val answers = mutableMapOf<String, JsonObject>()

    /** While set, every group route answers 503, as an overloaded service would. */
    @Volatile
    var unavailable = false

    init {
        for (method in listOf("GET", "POST")) {
            server.route(SYNC_HOST, method, "/api/v1/groups") { exchange -> synchronized(cloud) { handle(exchange) } }
            server.route(SYNC_HOST, method, "/api/v2/groups/") { exchange -> synchronized(cloud) { handle(exchange) } }
            server.route(SYNC_HOST, method, "/api/v2/group-join-requests") { exchange -> synchronized(cloud) { handle(exchange) } }
        }
    }

    /** The group with this short name as GET /api/v1/groups lists it, for tests. */
    fun group(slug: String): JsonObject = synchronized(cloud) { describe(groups.values.first { it.slug == slug }) }

    /** The group's catalog without any account's adoption record, for tests. */
    fun catalog(slug: String): JsonObject = synchronized(cloud) {
        val group = groups.values.first { it.slug == slug }
        JsonObject().apply {
            addProperty("revision", group.revision.toString())
            add("songs", group.songs.deepCopy())
            add("changes", group.changes.deepCopy())
        }
    }

    override fun reset() = synchronized(cloud) {
        groups.clear()
        requests.clear()
        answers.clear()
        unavailable = false
    }

    override fun load(section: JsonObject, baseDir: File) {}

    private fun handle(exchange: StubExchange) {
        if (unavailable) fail(503, "unavailable")
        val (user, username) = cloud.user(exchange)
        val body = if (exchange.method == "POST") exchange.bodyJson() else null
        // A resend of an answered id gets the same answer.
        val key = body?.get("id")?.takeUnless { it.isJsonNull }?.let { "$user:${it.asString}" }
        key?.let { answers[it] }?.let { return answer(exchange, it) }
        exchange.header("X-PitchPlay-Generation")?.let {
            if (it != cloud.libraryOf(user).first) fail(409, "generation_changed")
        }
        val path = exchange.path
        val answer = when {
            path == "/api/v1/groups" && body == null -> JsonObject().apply {
                add("groups", JsonArray().apply { groups.values.filter { user in it.members }.forEach { add(describe(it)) } })
            }
            path == "/api/v1/groups" -> create(user, body!!)
            path == "/api/v2/group-join-requests" && body == null -> JsonObject().apply {
                add("requests", visibleRequests(user) { true })
            }
            path == "/api/v2/group-join-requests" -> requestJoin(user, username, body!!)
            else -> {
                val match = ROUTE.matchEntire(path) ?: fail(404, "unknown_route")
                val (version, groupId, action) = match.destructured
                val group = groups[groupId] ?: fail(404, "group_not_found")
                if (user !in group.members) fail(403, "not_member")
                when {
                    version == "1" && action == "members" && body != null -> setMember(user, group, body)
                    version != "2" -> fail(404, "unknown_route")
                    action == "catalog" && body == null -> catalog(user, group)
                    action == "proposals" && body == null -> proposals(user, group)
                    action == "join-requests" && body == null -> JsonObject().apply {
                        addProperty("groupId", group.id)
                        add("requests", visibleRequests(user) { it["groupId"].asString == group.id })
                    }
                    body == null -> fail(404, "unknown_route")
                    action == "proposals" -> propose(user, group, body)
                    action == "review" -> review(user, group, body)
                    action == "withdraw" -> withdraw(user, group, body)
                    action == "adoption-preview" -> adoptionPreview(user, group, body)
                    action == "join-requests" -> decideJoin(user, group, body)
                    action == "curator" -> transferCurator(user, group, body)
                    else -> fail(404, "unknown_route")
                }
            }
        }
        key?.let { answers[it] = answer }
        answer(exchange, answer)
    }

    /** Written with its JSON nulls (a base value of null is part of a change). */
    private fun answer(exchange: StubExchange, answer: JsonObject) =
        exchange.text(200, answer.toString(), "application/json; charset=utf-8")

    private fun describe(group: Group) = JsonObject().apply {
        addProperty("id", group.id)
        addProperty("slug", group.slug)
        addProperty("name", group.name)
        addProperty("curator", group.curator)
        add("members", JsonArray().apply { group.members.forEach { add(it) } })
    }

    private fun create(user: String, body: JsonObject): JsonObject {
        val slug = body.text("slug")
        val name = body.text("name")
        if (!SLUG.matches(slug)) fail(400, "invalid_slug")
        if (name.isBlank() || name.length > 100) fail(400, "invalid_name")
        if (groups.values.any { it.slug == slug }) fail(409, "slug_taken")
        val group = Group(UUID.randomUUID().toString(), slug, name.trim(), user).also { groups[it.id] = it }
        return JsonObject().apply { add("group", describe(group)) }
    }

    private fun curatorOnly(user: String, group: Group) {
        if (group.curator != user) fail(403, "curator_required")
    }

    // ---- membership

    /** A requester sees their own requests; a curator also those for the groups they curate. */
    private fun visibleRequests(user: String, filter: (JsonObject) -> Boolean) = JsonArray().apply {
        requests.filter { filter(it) && (it["userId"].asString == user || groups[it["groupId"].asString]?.curator == user) }
            .forEach { add(it.deepCopy()) }
    }

    private fun requestJoin(user: String, username: String, body: JsonObject): JsonObject {
        val group = groups.values.firstOrNull { it.slug == body.text("slug") } ?: fail(404, "group_not_found")
        if (user in group.members) fail(409, "already_member")
        if (requests.any { it["groupId"].asString == group.id && it["userId"].asString == user && it["state"].asString == "pending" }) {
            fail(409, "request_pending")
        }
        val request = JsonObject().apply {
            addProperty("id", body.text("id"))
            addProperty("groupId", group.id)
            addProperty("userId", user)
            addProperty("username", username)
            addProperty("state", "pending")
        }
        requests += request
        return JsonObject().apply { add("receipt", request.deepCopy()) }
    }

    private fun decideJoin(user: String, group: Group, body: JsonObject): JsonObject {
        curatorOnly(user, group)
        val request = requests.firstOrNull { it["id"].asString == body.text("requestId") && it["groupId"].asString == group.id }
            ?: fail(404, "unknown_request")
        if (request["state"].asString != "pending") fail(409, "request_closed")
        val accept = body.get("accept")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean
            ?: fail(400, "missing_accept")
        request.addProperty("state", if (accept) "accepted" else "declined")
        if (accept) group.members += request["userId"].asString
        return JsonObject().apply { add("receipt", request.deepCopy()) }
    }

    /** Adds or removes an existing account; the curator stays until the role is handed over. */
    private fun setMember(user: String, group: Group, body: JsonObject): JsonObject {
        curatorOnly(user, group)
        val member = body.text("userId")
        if (body.get("active")?.asBoolean == true) {
            if (!cloud.hasUser(member)) fail(404, "unknown_user")
            group.members += member
        } else {
            if (member == group.curator) fail(409, "curator_must_transfer")
            group.members -= member
        }
        return JsonObject().apply {
            addProperty("groupId", group.id)
            add("members", JsonArray().apply { group.members.forEach { add(it) } })
        }
    }

    private fun transferCurator(user: String, group: Group, body: JsonObject): JsonObject {
        curatorOnly(user, group)
        val next = body.text("userId")
        if (next !in group.members) fail(409, "not_member")
        if (next == user) fail(409, "already_curator")
        group.curator = next
        return JsonObject().apply {
            add("receipt", JsonObject().apply {
                addProperty("groupId", group.id)
                addProperty("curator", next)
            })
        }
    }

    // ---- catalog and proposals

    /** The catalog, with the caller's own adoption record of each song (kept in their private library). */
    private fun catalog(user: String, group: Group) = JsonObject().apply {
        addProperty("groupId", group.id)
        addProperty("revision", group.revision.toString())
        add("songs", group.songs.deepCopy())
        add("changes", group.changes.deepCopy())
        val adoption = JsonObject()
        val ancestry = JsonObject()
        for ((songId, song) in cloud.libraryOf(user).third.entrySet()) {
            val record = song.asJsonObject.getAsJsonObject("ancestry")?.getAsJsonObject(group.id) ?: continue
            ancestry.add(songId, record.deepCopy())
            adoption.add(songId, record.getAsJsonObject("decisions")?.deepCopy() ?: JsonObject())
        }
        add("adoption", adoption)
        add("ancestry", ancestry)
    }

    /** The curator sees every proposal, other members their own. */
    private fun proposals(user: String, group: Group) = JsonObject().apply {
        addProperty("groupId", group.id)
        addProperty("revision", group.revision.toString())
        add("proposals", JsonObject().apply {
            group.proposals.entrySet().filter { group.curator == user || it.value.asJsonObject["owner"].asString == user }
                .forEach { (id, proposal) -> add(id, proposal.deepCopy()) }
        })
    }

    private fun propose(user: String, group: Group, body: JsonObject): JsonObject {
        val proposalId = body.text("proposalId")
        if (group.proposals.has(proposalId)) fail(409, "proposal_exists")
        val songId = body.text("songId")
        val list = body.getAsJsonArray("changes")?.map { it.asJsonObject } ?: fail(400, "missing_changes")
        if (list.size !in 1..100) fail(400, "invalid_changes")
        val changes = JsonObject()
        for (change in list) {
            val changeId = change.text("changeId")
            if (changes.has(changeId) || group.changes.has(changeId)) fail(400, "duplicate_change")
            val target = change.getAsJsonObject("target") ?: fail(400, "missing_target")
            val valid = when (target["entity"]?.asString) {
                "song" -> target["field"]?.asString in SONG_FIELDS
                "lyrics" -> target["field"]?.asString == "text" && change.getAsJsonObject("context")?.has("baseTextSha256") == true
                "marker" -> target["field"]?.asString in MARKER_FIELDS && target.has("id")
                else -> false
            }
            if (!valid || !change.has("proposedValue")) fail(400, "invalid_change")
            changes.add(changeId, change.deepCopy().apply { addProperty("songId", songId) })
        }
        group.proposals.add(proposalId, JsonObject().apply {
            addProperty("status", "open")
            addProperty("owner", user)
            addProperty("songId", songId)
            add("baseCatalogRevision", body["baseCatalogRevision"] ?: JsonNull.INSTANCE)
            add("changes", changes)
            add("decisions", JsonObject().apply {
                changes.keySet().forEach { add(it, JsonObject().apply { addProperty("state", "submitted") }) }
            })
        })
        return receipt(group, proposalId, "submitted")
    }

    /** Accepts and declines changes of one proposal; accepted changes make one new catalog revision. */
    private fun review(user: String, group: Group, body: JsonObject): JsonObject {
        curatorOnly(user, group)
        val proposalId = body.text("proposalId")
        val proposal = group.proposals.getAsJsonObject(proposalId) ?: fail(404, "unknown_proposal")
        val accept = body.getAsJsonArray("accept")?.map { it.asString }.orEmpty()
        val decline = body.getAsJsonArray("decline")?.map { it.asString }.orEmpty()
        val reason = body.get("reason")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        if ((accept + decline).isEmpty() || accept.intersect(decline.toSet()).isNotEmpty()) fail(400, "invalid_decisions")
        if (decline.isNotEmpty() && reason.isBlank()) fail(400, "reason_required")
        val changes = proposal.getAsJsonObject("changes")
        val decisions = proposal.getAsJsonObject("decisions")
        if ((accept + decline).any { decisions.getAsJsonObject(it)?.get("state")?.asString != "submitted" }) fail(409, "not_submitted")
        // A change can be accepted only with the changes it depends on.
        for (id in accept) {
            val missing = changes.getAsJsonObject(id).getAsJsonArray("dependsOn")?.map { it.asString }.orEmpty()
                .filter { it !in accept && !group.changes.has(it) }
            if (missing.isNotEmpty()) fail(409, "dependency_not_accepted")
        }
        // Every excerpt must still match the catalog text before anything is written.
        val songId = proposal["songId"].asString
        for (id in accept) {
            val change = changes.getAsJsonObject(id)
            if (change.getAsJsonObject("target")["entity"].asString != "lyrics") continue
            val lyrics = group.songs.getAsJsonObject(songId)?.get("lyrics")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
            if (sha256(lyrics) != change.getAsJsonObject("context")["baseTextSha256"].asString) fail(409, "catalog_changed")
        }
        if (accept.isNotEmpty()) {
            val song = group.songs.getAsJsonObject(songId) ?: JsonObject().also { group.songs.add(songId, it) }
            accept.forEach { id -> apply(song, changes.getAsJsonObject(id)) }
            group.revision++
            accept.forEach { id -> group.changes.add(id, changes.getAsJsonObject(id).deepCopy().apply { addProperty("proposalId", proposalId) }) }
        }
        accept.forEach { decide(decisions, it, "accepted", reason) }
        decline.forEach { decide(decisions, it, "declined", reason) }
        close(proposal)
        return receipt(group, proposalId, "reviewed")
    }

    private fun apply(song: JsonObject, change: JsonObject) {
        val target = change.getAsJsonObject("target")
        val value = change["proposedValue"].deepCopy()
        when (target["entity"].asString) {
            "song" -> song.add(target["field"].asString, value)
            "lyrics" -> {
                val context = change.getAsJsonObject("context")
                val text = song.get("lyrics")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
                val start = text.offsetByCodePoints(0, context["start"].asInt)
                val end = text.offsetByCodePoints(0, context["end"].asInt)
                song.addProperty("lyrics", text.substring(0, start) + value.asString + text.substring(end))
            }
            else -> {
                val markers = song.getAsJsonObject("markers") ?: JsonObject().also { song.add("markers", it) }
                val marker = markers.getAsJsonObject(target["id"].asString) ?: JsonObject().also { markers.add(target["id"].asString, it) }
                marker.add(target["field"].asString, value)
            }
        }
    }

    /** The owner withdraws every change still waiting for review. */
    private fun withdraw(user: String, group: Group, body: JsonObject): JsonObject {
        val proposalId = body.text("proposalId")
        val proposal = group.proposals.getAsJsonObject(proposalId) ?: fail(404, "unknown_proposal")
        if (proposal["owner"].asString != user) fail(403, "not_owner")
        val reason = body.get("reason")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        if (reason.isBlank()) fail(400, "reason_required")
        val decisions = proposal.getAsJsonObject("decisions")
        val open = decisions.entrySet().filter { it.value.asJsonObject["state"].asString == "submitted" }.map { it.key }
        if (open.isEmpty()) fail(409, "not_submitted")
        open.forEach { decide(decisions, it, "withdrawn", reason) }
        close(proposal)
        return receipt(group, proposalId, "withdrawn")
    }

    private fun decide(decisions: JsonObject, changeId: String, state: String, reason: String) =
        decisions.add(changeId, JsonObject().apply {
            addProperty("state", state)
            addProperty("reason", reason)
        })

    private fun close(proposal: JsonObject) {
        if (proposal.getAsJsonObject("decisions").entrySet().none { it.value.asJsonObject["state"].asString == "submitted" }) {
            proposal.addProperty("status", "closed")
        }
    }

    private fun receipt(group: Group, proposalId: String, status: String) = JsonObject().apply {
        addProperty("groupId", group.id)
        addProperty("revision", group.revision.toString())
        add("receipt", JsonObject().apply {
            addProperty("groupId", group.id)
            addProperty("proposalId", proposalId)
            addProperty("status", status)
        })
    }

    // ---- adoption

    /**
     * What adopting a catalog song with these decisions writes into the caller's private library: the
     * catalog's current value of each field, the lyrics and each marker that a used change touched.
     * The client posts it back as a catalog.adopt operation of its private sync.
     */
    private fun adoptionPreview(user: String, group: Group, body: JsonObject): JsonObject {
        val songId = body.text("songId")
        if (body.get("catalogRevision")?.asString != group.revision.toString()) fail(409, "catalog_changed")
        val decisions = body.getAsJsonObject("decisions") ?: fail(400, "missing_decisions")
        if (decisions.size() == 0) fail(400, "missing_decisions")
        val song = group.songs.getAsJsonObject(songId) ?: fail(404, "unknown_song")
        val changes = JsonObject()
        for ((changeId, decision) in decisions.entrySet()) {
            val change = group.changes.getAsJsonObject(changeId)?.takeIf { it["songId"].asString == songId }
                ?: fail(400, "unknown_change")
            if (decision.asString !in setOf("used", "ignored", "later")) fail(400, "invalid_decision")
            if (decision.asString != "used") continue
            val target = change.getAsJsonObject("target")
            when (target["entity"].asString) {
                "song" -> changes.add(target["field"].asString, song[target["field"].asString].deepCopy())
                "lyrics" -> changes.add("lyrics", song["lyrics"].deepCopy())
                else -> {
                    val markers = changes.getAsJsonObject("markers") ?: JsonObject().also { changes.add("markers", it) }
                    markers.add(target["id"].asString, song.getAsJsonObject("markers").getAsJsonObject(target["id"].asString).deepCopy())
                }
            }
        }
        val (generation, revision) = cloud.libraryOf(user)
        return JsonObject().apply {
            addProperty("generation", generation)
            addProperty("base", revision)
            addProperty("groupId", group.id)
            addProperty("songId", songId)
            addProperty("catalogRevision", group.revision.toString())
            add("changes", changes)
            add("decisions", decisions.deepCopy())
        }
    }

    private fun JsonObject.text(name: String): String =
        get(name)?.takeIf { it is JsonPrimitive }?.asString ?: fail(400, "missing_$name")

    private fun sha256(text: String) = hex(text.toByteArray())

    private companion object {
        val ROUTE = Regex("/api/v([12])/groups/([0-9a-f-]{36})/([a-z-]+)")
        val SLUG = Regex("[a-z0-9][a-z0-9-]{1,39}")
        val SONG_FIELDS = setOf(
            "title", "artist", "url", "durationSec", "lyrics", "lyricsSource", "pitchSemitones", "speedPercent",
            "metronomeBpm", "metronomeTimeSig", "audio", "video",
        )
        val MARKER_FIELDS = setOf("positionMs", "label", "deleted")
    }
}
