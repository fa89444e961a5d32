/*
 * STAND-IN (tests and runs only): the app's update feed at https://sync.pitchplay.example/updates/beta.json
 * and the APK it names. The feed is computed from the release that a test or the start command
 * publishes: size and SHA-256 from the APK's bytes; the APK's address redirects to its file by hash.
 * certificateSha256, channel, SDK and sync protocol range, ABIs, data impact and notes are what the
 * publisher declares.
 */
package stubs.server

import com.google.gson.JsonObject
import java.io.File

/**
 * Serves the update feed and its APK from at most one release held in memory. Publish or load
 * replaces that release and clears the withdrawn flag, and load then sets the flag from its
 * section; reset empties both. The feed is built from the current release on each request, and a
 * withdrawn feed carries no release. The APK, file and notes routes answer 404 unless the path
 * names the current release's version code or SHA-256.
 */
class UpdateFeedHost(server: ReplacementServer) : Area {
    class Release(
        val apk: ByteArray,
        val versionCode: Long,
        val versionName: String,
        val certificateSha256: String,
        val channel: String = "beta",
        val minSdk: Int = 26,
        val minSyncProtocol: Int = 1,
        val maxSyncProtocol: Int = 1,
        val abis: List<String> = listOf("arm64-v8a"),
        val dataImpact: Boolean = false,
        val notes: Map<String, String> = NOTE_SECTIONS.associateWith { "None." },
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
            exchange.text(200, NOTE_SECTIONS.joinToString("\n\n") { current.notes[it].orEmpty() })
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
                channel = section.get("channel")?.asString ?: "beta",
                minSdk = section.get("minSdk")?.asInt ?: 26,
                minSyncProtocol = section.get("minSyncProtocol")?.asInt ?: 1,
                maxSyncProtocol = section.get("maxSyncProtocol")?.asInt ?: 1,
                abis = section.getAsJsonArray("abis")?.map { it.asString } ?: listOf("arm64-v8a"),
                dataImpact = section.get("dataImpact")?.asBoolean ?: false,
                notes = section.getAsJsonObject("notes")?.entrySet()?.associate { it.key to it.value.asString }
                    ?: NOTE_SECTIONS.associateWith { "None." },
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
                    "channel" to current.channel,
                    "certificateSha256" to current.certificateSha256,
                    "versionCode" to current.versionCode,
                    "versionName" to current.versionName,
                    "bytes" to current.apk.size,
                    "sha256" to current.sha256,
                    "minSdk" to current.minSdk,
                    "minSyncProtocol" to current.minSyncProtocol,
                    "maxSyncProtocol" to current.maxSyncProtocol,
                    "abis" to current.abis,
                    "notes" to current.notes,
                    "apkUrl" to "https://$SYNC_HOST/updates/apk/${current.versionCode}.apk",
                    "releaseUrl" to "https://$SYNC_HOST/updates/releases/${current.versionCode}",
                    "dataImpact" to current.dataImpact,
                ),
            ),
        )
    }

    companion object {
        val NOTE_SECTIONS = listOf("changes", "compatibility", "knownIssues", "validation")
    }
}
