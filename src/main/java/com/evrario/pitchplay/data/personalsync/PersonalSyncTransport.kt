/*
 * Sends one request to a path with a token, an optional generation and an optional body, and
 * returns the JSON reply.
 */
package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonObject

fun interface PersonalSyncTransport {
    fun request(
        path: String,
        token: String,
        generation: String?,
        body: JsonObject?,
    ): JsonObject
}
