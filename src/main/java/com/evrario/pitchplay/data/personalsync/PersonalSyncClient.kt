/*
 * Makes authenticated library sync calls to the server on behalf of an account owner. Each public
 * method wraps its call in accounts.authorizedCall, which supplies the session token. Every call
 * then goes through request, which runs networkGuard first and only then the transport. Calls that
 * send a JSON body also pass a generation value; the others pass neither.
 */
package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonObject
import com.evrario.pitchplay.data.cloud.CloudAccountRepository
import java.net.URLEncoder

class PersonalSyncClient internal constructor(
    private val accounts: CloudAccountRepository,
    private val transport: PersonalSyncTransport = PersonalSyncHttpsTransport(),
) {
    /**
     * Hook run before each transport call; if it throws, the request stops before the transport is
     * reached. Defaults to a no-op.
     */
    internal var networkGuard: () -> Unit = {}

    private fun request(
        path: String,
        token: String,
        generation: String?,
        body: JsonObject?,
    ): JsonObject {
        networkGuard()
        return transport.request(path, token, generation, body)
    }

    suspend fun history(owner: String, before: String? = null): JsonObject =
        accounts.authorizedCall(owner) { session ->
            before?.let { require(it.matches(Regex("[0-9a-f]{40}"))) }
            // Without a cursor the query is just limit=20; with cursor c it becomes
            // limit=20&before=c.
            val cursor = before?.let { "&before=$it" }.orEmpty()
            request("/api/v2/library/history?limit=20$cursor", session.token, null, null)
        }

    suspend fun historyDetail(owner: String, revision: String, songId: String): JsonObject =
        accounts.authorizedCall(owner) { session ->
            require(revision.matches(Regex("[0-9a-f]{40}")))
            // songId is URL-encoded so that characters such as & or spaces cannot change the
            // query; revision has already passed the hex check.
            request(
                "/api/v2/library/history/$revision?songId=${URLEncoder.encode(songId, "UTF-8")}",
                session.token,
                generation = null,
                body = null,
            )
        }

    suspend fun historyPreview(owner: String, generation: String, body: JsonObject): JsonObject =
        accounts.authorizedCall(owner) { session ->
            request("/api/v2/library/history/preview", session.token, generation, body)
        }

    suspend fun historyUndo(owner: String, generation: String, body: JsonObject): JsonObject =
        accounts.authorizedCall(owner) { session ->
            request("/api/v2/library/history/undo", session.token, generation, body)
        }

    suspend fun snapshot(owner: String): JsonObject = accounts.authorizedCall(owner) { session ->
        request(
            path = "/api/v2/library",
            token = session.token,
            generation = null,
            body = null,
        )
    }

    /**
     * Uses the same path as promote, but with no generation or body.
     */
    suspend fun promotionPreview(owner: String): JsonObject =
        accounts.authorizedCall(owner) { session ->
            request(
                path = "/api/v2/library/promote",
                token = session.token,
                generation = null,
                body = null,
            )
        }

    suspend fun promote(owner: String, generation: String, body: JsonObject): JsonObject =
        accounts.authorizedCall(owner) { session ->
            request(
                path = "/api/v2/library/promote",
                token = session.token,
                generation = generation,
                body = body,
            )
        }

    /**
     * Sends library operations together with the generation they are based on.
     */
    suspend fun post(owner: String, generation: String, body: JsonObject): JsonObject =
        accounts.authorizedCall(owner) { session ->
            request(
                path = "/api/v2/library/operations",
                token = session.token,
                generation = generation,
                body = body,
            )
        }
}
