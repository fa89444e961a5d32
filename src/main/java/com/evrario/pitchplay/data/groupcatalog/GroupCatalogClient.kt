/*
 * Wraps the group catalog endpoints for one account. Each public method builds a path, requires
 * any group or user id to be a canonical UUID, and passes the path to call. call runs inside
 * accounts.authorizedCall, invokes networkGuard, then hands the session token, optional generation
 * value and body to the transport. In the shown transport a null body means GET and a non-null
 * body means POST. group accepts only a fixed set of actions and rejects responses whose groupId
 * differs from the requested group.
 */
package com.evrario.pitchplay.data.groupcatalog

import com.google.gson.JsonObject
import com.evrario.pitchplay.data.cloud.CloudAccountRepository
import java.util.UUID

class GroupCatalogClient internal constructor(
    private val accounts: CloudAccountRepository,
    private val transport: GroupCatalogTransport = GroupCatalogHttpsTransport()
) {
    /**
     * Runs before every transport request; the default does nothing, and a replacement that throws
     * stops the request before the transport is reached.
     */
    internal var networkGuard: () -> Unit = {}

    /**
     * With create null the shown transport sends a GET; passing create turns the same path into a
     * POST carrying it.
     */
    suspend fun groups(owner: String, create: JsonObject? = null): JsonObject =
        call(owner, "/api/v1/groups", body = create)

    /**
     * The body is never null here, so this is always a POST; both ids are checked before any
     * network call.
     */
    suspend fun member(owner: String, groupId: String, user: String, active: Boolean) =
        call(
            owner,
            "/api/v1/groups/${uuid(groupId)}/members",
            body = JsonObject().apply {
                addProperty("userId", uuid(user))
                addProperty("active", active)
            }
        )

    suspend fun joinRequests(
        owner: String,
        generation: String? = null,
        body: JsonObject? = null
    ): JsonObject = call(
        owner,
        "/api/v2/group-join-requests",
        generation,
        body
    )

    suspend fun group(
        owner: String,
        groupId: String,
        action: String,
        generation: String? = null,
        body: JsonObject? = null
    ): JsonObject {
        // An unlisted action throws IllegalArgumentException; "members" is not in this set, so
        // membership changes go through member on the v1 route.
        require(
            action in setOf(
                "catalog", "proposals", "review", "withdraw", "adoption-preview", "join-requests",
                "curator"
            )
        )
        val expectedGroupId = uuid(groupId)
        val result = call(
            owner,
            "/api/v2/groups/$expectedGroupId/$action",
            generation,
            body
        )
        // An absent groupId skips the check; a different one throws IllegalStateException instead
        // of returning another group's data.
        result.get("groupId")?.asString?.let {
            check(it == expectedGroupId) { "Group response does not match destination" }
        }
        // The same match is enforced on the nested receipt when it carries a groupId.
        result.getAsJsonObject("receipt")?.get("groupId")?.asString?.let {
            check(it == expectedGroupId)
        }
        return result
    }

    private suspend fun call(
        accountId: String,
        path: String,
        generation: String? = null,
        body: JsonObject? = null
    ) = accounts.authorizedCall(accountId) { session ->
        networkGuard()
        transport.request(path, session.token, generation, body)
    }

    companion object {
        // Accepts only values that are already in canonical UUID form.
        fun uuid(value: String): String {
            // The value must round-trip unchanged: lowercase
            // "123e4567-e89b-12d3-a456-426614174000" passes; its uppercase form or "1-1-1-1-1"
            // re-renders differently and fails, and unparsable text makes fromString throw.
            require(UUID.fromString(value).toString() == value)
            return value
        }
    }
}
