/*
 * Performs one HTTPS request to a fixed host for an allowed group path. A null body sends a GET
 * and a non-null body sends a JSON POST, with a bearer token and an optional generation header.
 * The response body is read with a size cap and parsed into a JsonObject, falling back to an empty
 * one. A 401 throws CloudHttpException and any other non-2xx throws GroupCatalogException; the
 * connection is disconnected in every case.
 */
package com.evrario.pitchplay.data.groupcatalog

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.evrario.pitchplay.data.cloud.CloudHttpException
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

class GroupCatalogHttpsTransport : GroupCatalogTransport {
    override fun request(
        path: String,
        token: String,
        generation: String?,
        body: JsonObject?
    ): JsonObject {
        // Any path other than the two fixed ones or a GROUP_ROUTE match throws before a connection
        // is opened.
        require(path == "/api/v1/groups" || path == "/api/v2/group-join-requests" || GROUP_ROUTE.matches(path))
        val connection = URL("https://sync.pitchplay.example$path")
            .openConnection() as HttpURLConnection
        // A 3xx is not followed, so it falls into the non-2xx branch and surfaces with its own
        // status.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.requestMethod = if (body == null) "GET" else "POST"
        connection.setRequestProperty("Authorization", "Bearer $token")
        if (generation != null) {
            connection.setRequestProperty("X-PitchPlay-Generation", generation)
        }
        try {
            if (body != null) {
                val bytes = body.toString().toByteArray()
                // The encoded body may be at most 524,288 bytes; larger throws before anything is
                // written.
                require(bytes.size <= 512 * 1024)
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(bytes) }
            }
            val status = connection.responseCode
            if (status == 401) throw CloudHttpException(status)
            val output = ByteArrayOutputStream()
            // errorStream may be null, in which case nothing is read and output stays empty.
            val source = if (status in 200..299) connection.inputStream else connection.errorStream
            source?.use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The response is limited to 8,388,608 bytes in total; the read fails with
                    // IllegalArgumentException once it is exceeded, and finally still disconnects.
                    require(output.size() + read <= 8 * 1024 * 1024)
                    output.write(buffer, 0, read)
                }
            }
            // An empty, invalid or non-object body becomes an empty JsonObject, so a bodiless
            // success returns {}.
            val result = runCatching {
                JsonParser.parseString(output.toString("UTF-8")).asJsonObject
            }.getOrDefault(JsonObject())
            if (status !in 200..299) {
                // For example, a 404 with {"code":"group_missing"} keeps that code, while
                // "Bad-Code" fails the pattern and becomes "http_404".
                val code = result.get("code")?.asString
                    ?.takeIf { value -> Regex("[a-z_]{1,60}").matches(value) }
                    ?: "http_$status"
                throw GroupCatalogException(status, code)
            }
            return result
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        /**
         * matches is whole-string, so the route is exactly version 1 or 2, 36 characters of
         * lowercase hex or hyphens, and one listed action.
         */
        val GROUP_ROUTE = Regex(
            "/api/v[12]/groups/[0-9a-f-]{36}/" +
                "(members|catalog|proposals|review|withdraw|adoption-preview|join-requests|curator)"
        )
    }
}
