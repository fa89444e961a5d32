/*
 * STAND-IN (tests and runs only): the media blob store of the sync service at sync.pitchplay.example,
 * as HttpsMediaTransport calls it. PUT /api/v1/blobs/<sha256> reads the bytes of one file, hashes
 * them and keeps them for the signed-in account when their SHA-256 is the one in the address,
 * answering with the verified receipt {status: "verified", sha256, bytes}; GET /api/v1/blobs/<sha256>
 * gives the account's bytes back, from an offset when the request has a Range. Both need the
 * account's current library generation in X-PitchPlay-Generation; one account never reaches
 * another's blobs. Blobs come only from uploads.
 */
package stubs.server

import com.google.gson.JsonObject
import java.io.File

class BlobHosts(server: ReplacementServer, private val cloud: CloudHosts) : Area {
    /** Blob bytes by account user id, then by SHA-256. */
    private val blobs = mutableMapOf<String, MutableMap<String, ByteArray>>()

    init {
        server.route(SYNC_HOST, "PUT", PREFIX) { put(it) }
        server.route(SYNC_HOST, "GET", PREFIX) { get(it) }
    }

    override fun reset() = synchronized(this) { blobs.clear() }

    override fun load(section: JsonObject, baseDir: File) = Unit

    /** The signed-in account and the blob address of a request in the account's current generation. */
    private fun address(exchange: StubExchange): Pair<String, String> {
        val (userId, generation) = cloud.signedIn(exchange)
        if (exchange.header("X-PitchPlay-Generation") != generation) fail(409, "generation_changed")
        val sha256 = exchange.path.removePrefix(PREFIX)
        if (!sha256.matches(Regex("[0-9a-f]{64}"))) fail(404, "unknown_blob")
        return userId to sha256
    }

    private fun put(exchange: StubExchange) {
        val (userId, sha256) = address(exchange)
        val data = exchange.body()
        if (data.isEmpty()) fail(400, "empty_blob")
        val actual = hex(data)
        if (actual != sha256) fail(409, "digest_mismatch")
        synchronized(this) { blobs.getOrPut(userId) { mutableMapOf() }[sha256] = data }
        exchange.json(200, JsonObject().apply {
            addProperty("status", "verified")
            addProperty("sha256", actual)
            addProperty("bytes", data.size)
        })
    }

    private fun get(exchange: StubExchange) {
        val (userId, sha256) = address(exchange)
        val data = synchronized(this) { blobs[userId]?.get(sha256) } ?: fail(404, "unknown_blob")
        val range = exchange.header("Range") ?: return exchange.bytes(200, "application/octet-stream", data)
        val from = Regex("bytes=(\\d+)-").matchEntire(range)?.groupValues?.get(1)?.toIntOrNull()
        if (from == null || from >= data.size) {
            exchange.responseHeader("Content-Range", "bytes */${data.size}")
            fail(416, "invalid_range")
        }
        exchange.responseHeader("Content-Range", "bytes $from-${data.size - 1}/${data.size}")
        exchange.bytes(206, "application/octet-stream", data.copyOfRange(from, data.size))
    }

    private companion object {
        const val PREFIX = "/api/v1/blobs/"
    }
}
