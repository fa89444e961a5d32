/*
 * Sends one JSON request to a fixed HTTPS sync host and returns the reply as a JsonObject. The
 * path must be one of the listed library endpoints, or a history path ending in 40 lowercase hex
 * characters, before any connection opens. A null body makes the request a GET; otherwise it is a
 * POST carrying the body as UTF-8 JSON. A 401 throws CloudHttpException, and any other non-2xx
 * status throws PersonalSyncException.
 */
package com.evrario.pitchplay.data.personalsync

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.evrario.pitchplay.data.cloud.CloudHttpException
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

class PersonalSyncHttpsTransport : PersonalSyncTransport {
    override fun request(path: String, token: String, generation: String?, body: JsonObject?): JsonObject {
        // Only known library endpoints (ignoring the query string) may be requested.
        val allowed = path.substringBefore('?')
        // A failed require throws IllegalArgumentException, so a disallowed path never reaches the
        // network.
        require(
            allowed in setOf(
                "/api/v2/library",
                "/api/v2/library/promote",
                "/api/v2/library/operations",
                "/api/v2/library/history",
                "/api/v2/library/history/preview",
                "/api/v2/library/history/undo"
            ) || allowed.matches(Regex("/api/v2/library/history/[0-9a-f]{40}"))
        )
        require('#' !in path && '\n' !in path && '\r' !in path)
        val connection = URL("$HOST$path").openConnection() as HttpURLConnection
        // Because redirects are not followed, a 3xx status falls into the non-2xx branch below.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.requestMethod = if (body == null) "GET" else "POST"
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "PitchPlay-Android")
        generation?.let { connection.setRequestProperty("X-PitchPlay-Generation", it) }
        try {
            body?.let {
                val bytes = it.toString().toByteArray(Charsets.UTF_8)
                // A body over 1 MiB throws here, before the connection is switched to output mode.
                require(bytes.size <= MAX_REQUEST_BYTES)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { output -> output.write(bytes) }
            }
            val status = connection.responseCode
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw CloudHttpException(HttpURLConnection.HTTP_UNAUTHORIZED)
            }
            // errorStream can be null, which leaves the text empty and the parsed result an empty
            // object.
            val rawStream = if (status in 200..299) connection.inputStream else connection.errorStream
            val output = ByteArrayOutputStream()
            rawStream?.use { input ->
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The check runs before each write: with 8,384,512 bytes held and a full
                    // 8,192-byte read, the total passes the 8,388,608 cap and the request fails.
                    require(output.size() + read <= MAX_RESPONSE_BYTES)
                    output.write(buffer, 0, read)
                }
            }
            val raw = output.toString("UTF-8")
            // Text that is not a JSON object becomes an empty object, so a 2xx reply with such a
            // body is returned empty.
            val parsed = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrDefault(JsonObject())
            if (status !in 200..299) {
                // For example, a 404 reply with no "code" field gives "http_404".
                val code = parsed.get("code")?.asString ?: "http_$status"
                throw PersonalSyncException(status, code)
            }
            return parsed
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val HOST = "https://sync.pitchplay.example"
        const val MAX_REQUEST_BYTES = 1024 * 1024
        const val MAX_RESPONSE_BYTES = 8 * 1024 * 1024
    }
}
