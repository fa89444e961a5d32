/*
 * Turns a JSON update feed into an UpdateRelease, or throws IllegalArgumentException when any
 * check fails. The private readers fetch typed fields and reject missing or wrong-typed values,
 * and string values must also be non-blank. parse then checks the feed's schema, package, channel,
 * signer, size, digest, SDK, sync range and ABI, and builds notes and URLs. It returns null for a
 * withdrawn feed or a version that is not newer.
 */
package com.evrario.pitchplay.data.update

import com.google.gson.JsonParser
import com.google.gson.JsonObject
import java.net.URI

data class UpdateRelease(
    val versionCode: Long,
    val versionName: String,
    val bytes: Long,
    val sha256: String,
    val apkUrl: String,
    val releaseUrl: String,
    val dataImpact: Boolean,
    val notes: String,
) {
    companion object {
        const val PACKAGE = "com.evrario.pitchplay"
        const val SIGNER =
            "1C392FAC645E5D3BD66D8F2334F0365E1B10E1994D1D542159810E856DA3A396"
        const val MAX_APK_BYTES = 512L * 1024 * 1024

        /**
         * Only JSON string primitives pass, so a numeric field is rejected rather than converted.
         */
        private fun JsonObject.string(name: String) = get(name)
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
            ?.asString?.also { require(it.isNotBlank()) }
            ?: throw IllegalArgumentException("Invalid $name")

        // Accepts only plain non-negative integer literals.
        private fun JsonObject.number(name: String) = get(name)
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.toString()?.takeIf { it.matches(Regex("[0-9]+")) }?.toLong()
            ?: throw IllegalArgumentException("Invalid $name")

        /**
         * Only real JSON booleans pass; the string "true" throws.
         */
        private fun JsonObject.boolean(name: String) = get(name)
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
            ?.asBoolean ?: throw IllegalArgumentException("Invalid $name")

        fun https(value: String): String {
            val uri = URI(value)
            require(uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null && uri.fragment == null)
            return value
        }

        // Returns the release described by the feed if it is newer than the installed version.
        fun parse(json: String, installedVersion: Long): UpdateRelease? {
            // Caps the feed at 262,144 characters before any parsing is done.
            require(json.length <= 256 * 1024) { "Feed too large" }
            val root = JsonParser.parseString(json).asJsonObject
            require(root.number("schemaVersion") == 1L) { "Unsupported update feed" }
            // Withdrawal is read before the release object, so a withdrawn feed returns null with
            // its release left unchecked.
            if (root.boolean("withdrawn")) return null
            val release = root.getAsJsonObject("release")
            require(release.string("package") == PACKAGE && release.string("channel") == "beta")
            require(release.string("certificateSha256") == SIGNER)
            val code = release.number("versionCode")
            require(code in 1L..2_100_000_000L)
            val size = release.number("bytes")
            // MAX_APK_BYTES is 536,870,912, so the declared size must be between 1 and that value.
            require(size in 1..MAX_APK_BYTES)
            val digest = release.string("sha256")
            // The digest must be lowercase hex, so an uppercase digest fails.
            require(digest.matches(Regex("[0-9a-f]{64}")))
            require(release.number("minSdk") <= 26)
            require(release.number("minSyncProtocol") <= release.number("maxSyncProtocol"))
            val abis = release.getAsJsonArray("abis")
            // Exactly one ABI is allowed; listing a second one fails.
            require(abis.size() == 1 && abis[0].asString == "arm64-v8a")
            // Joins the four sections in this fixed order, with a blank line between each. A
            // missing or blank section throws.
            val notes = release.getAsJsonObject("notes").let { object_ ->
                listOf("changes", "compatibility", "knownIssues", "validation").joinToString("\n\n") {
                    object_.string(it)
                }
            }
            val parsed = UpdateRelease(
                code, release.string("versionName"), size, digest,
                https(release.string("apkUrl")), https(release.string("releaseUrl")),
                release.boolean("dataImpact"), notes,
            )
            // A versionCode equal to the installed one also gives null.
            return parsed.takeIf { it.versionCode > installedVersion }
        }
    }
}
