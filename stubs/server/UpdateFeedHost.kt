/*
 * STAND-IN (tests and runs only): the app's update feed at https://sync.pitchplay.example/updates/beta.json
 * and the APK it names. The feed is computed from the release that a test or the start command
 * publishes: size and SHA-256 from the APK's bytes; the APK's address redirects to its file by hash.
 * certificateSha256 is what the publisher declares for its signing certificate.
 */
package stubs.server

import com.google.gson.JsonObject
import java.io.File

class UpdateFeedHost(server: ReplacementServer) : Area {
    class Release(
        val apk: ByteArray,
        val versionCode: Long,
        val versionName: String,
        val certificateSha256: String,
    ) {
        val sha256: String = hex(apk)
    }

    @Volatile
    var release: Release? = null

    @Volatile
    var withdrawn = false

    init {
        server.route(SYNC_HOST, "GET", "/updates/beta.json") { feed(it) }
        server.route(SYNC_HOST, "GET", "/updates/apk/") { exchange ->
            val current = release?.takeIf { exchange.path == "/updates/apk/${it.versionCode}.apk" } ?: throw HttpError(404, "Not Found")
            exchange.redirect(302, "/updates/files/${current.sha256}.apk")
        }
        server.route(SYNC_HOST, "GET", "/updates/files/") { exchange ->
            val current = release?.takeIf { exchange.path == "/updates/files/${it.sha256}.apk" } ?: throw HttpError(404, "Not Found")
            exchange.bytes(200, "application/vnd.android.package-archive", current.apk)
        }
        server.route(SYNC_HOST, "GET", "/updates/releases/") { exchange ->
            val current = release?.takeIf { exchange.path == "/updates/releases/${it.versionCode}" } ?: throw HttpError(404, "Not Found")
            exchange.text(200, NOTE_SECTIONS.joinToString("\n\n") { "None." })
        }
    }

    fun publish(release: Release) {
        this.release = release
        withdrawn = false
    }

    override fun reset() {
        release = null
        withdrawn = false
    }

    override fun load(section: JsonObject, baseDir: File) {
        publish(
            Release(
                apk = baseDir.resolve(section.get("apk").asString).readBytes(),
                versionCode = section.get("versionCode").asLong,
                versionName = section.get("versionName").asString,
                certificateSha256 = section.get("certificateSha256").asString,
            ),
        )
        withdrawn = section.get("withdrawn")?.asBoolean ?: false
    }

    private fun feed(exchange: StubExchange) {
        val current = release ?: throw HttpError(404, "No release published")
        if (withdrawn) return exchange.json(200, mapOf("schemaVersion" to 1, "withdrawn" to true))
        exchange.json(
            200,
            mapOf(
                "schemaVersion" to 1,
                "withdrawn" to false,
                "release" to mapOf(
                    "package" to "com.evrario.pitchplay",
                    "channel" to "beta",
                    "certificateSha256" to current.certificateSha256,
                    "versionCode" to current.versionCode,
                    "versionName" to current.versionName,
                    "bytes" to current.apk.size,
                    "sha256" to current.sha256,
                    "minSdk" to 26,
                    "minSyncProtocol" to 1,
                    "maxSyncProtocol" to 1,
                    "abis" to listOf("arm64-v8a"),
                    "notes" to NOTE_SECTIONS.associateWith { "None." },
                    "apkUrl" to "https://$SYNC_HOST/updates/apk/${current.versionCode}.apk",
                    "releaseUrl" to "https://$SYNC_HOST/updates/releases/${current.versionCode}",
                    "dataImpact" to false,
                ),
            ),
        )
    }

    companion object {
        val NOTE_SECTIONS = listOf("changes", "compatibility", "knownIssues", "validation")
    }
}
