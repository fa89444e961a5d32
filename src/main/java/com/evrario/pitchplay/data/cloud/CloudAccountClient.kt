/*
 * Wraps four account endpoints of the sync service in blocking calls: login, refresh, device
 * listing and revocation. Each public method builds an optional JSON body and passes it, with an
 * optional bearer token, to request. It then maps the parsed JSON object reply into CloudSession
 * or CloudDevice values. A null body means GET and any body means POST.
 */
package com.evrario.pitchplay.data.cloud

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Blocking account calls to the sync service. Non-2xx answers throw CloudHttpException (401 for
 * refused credentials or sessions); network failures throw IOException.
 */
class CloudAccountClient {
    fun login(username: String, password: String, nickname: String): CloudSession =
        session(request("/api/v1/account/login", null, JsonObject().apply {
            addProperty("username", username)
            addProperty("password", password)
            addProperty("nickname", nickname)
        }))

    /**
     * Refresh posts an empty object so the call is a POST; the current token authenticates it and
     * the reply becomes a new session.
     */
    fun refresh(session: CloudSession): CloudSession =
        session(request("/api/v1/account/refresh", session.token, JsonObject()))

    fun devices(session: CloudSession): List<CloudDevice> =
        devices(request("/api/v1/account/devices", session.token, null))

    fun revoke(session: CloudSession, deviceId: String): List<CloudDevice> =
        devices(request("/api/v1/account/revoke", session.token, JsonObject().apply {
            addProperty("deviceId", deviceId)
        }))

    /**
     * A reply lacking any of these fields throws NullPointerException here rather than an
     * IOException.
     */
    private fun session(value: JsonObject) = CloudSession(
        token = value.get("token").asString,
        userId = value.get("userId").asString,
        deviceId = value.get("deviceId").asString,
        username = value.get("username").asString,
        expires = value.get("expires").asString,
    )

    private fun devices(value: JsonObject) = value.getAsJsonArray("devices").map {
        val device = it.asJsonObject
        CloudDevice(
            id = device.get("id").asString,
            nickname = device.get("nickname").asString,
            revoked = device.get("revoked").asBoolean,
            lastContact = device.get("lastContact").asString,
        )
    }

    private fun request(path: String, token: String?, body: JsonObject?): JsonObject {
        val connection = URL("$HOST$path").openConnection() as HttpURLConnection
        // Redirects are not followed, so a 3xx reply falls outside 200..299 and throws
        // CloudHttpException.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.requestMethod = if (body == null) "GET" else "POST"
        connection.setRequestProperty("Accept", "application/json")
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        try {
            body?.let {
                val bytes = it.toString().toByteArray(Charsets.UTF_8)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Fixed-length mode sends the known byte count as Content-Length instead of
                // buffering or chunking the body.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { output -> output.write(bytes) }
            }
            val status = connection.responseCode
            // Error bodies are never read; only the status code travels in the exception.
            if (status !in 200..299) throw CloudHttpException(status)
            val output = ByteArrayOutputStream()
            connection.inputStream.use { it.copyTo(output) }
            return JsonParser.parseString(output.toString("UTF-8")).asJsonObject
        } finally {
            // Runs on success and on every throw, after the whole response has been copied into
            // memory.
            connection.disconnect()
        }
    }

    private companion object {
        const val HOST = "https://sync.pitchplay.example"
    }
}
