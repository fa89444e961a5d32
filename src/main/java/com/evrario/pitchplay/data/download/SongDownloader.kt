package com.evrario.pitchplay.data.download

import com.google.gson.JsonObject
import com.yausername.youtubedl_android.YoutubeDLRequest

/**
 * Applies the per-profile yt-dlp options to a base [YoutubeDLRequest].
 * The user agent is only set when the profile defines one.
 */
internal fun YoutubeDLRequest.applyProfileOptions(profile: ClientProfile) {
    addOption("--extractor-args", SongDownloader.buildExtractorArgs(profile))
    profile.userAgent?.let { addOption("--user-agent", it) }
    // Each header goes in its own --add-headers option as name:value.
    profile.extraHttpHeaders.forEach { (name, value) ->
        addOption("--add-headers", "$name:$value")
    }
}

internal fun JsonObject.optStringOrNull(name: String): String? {
    val element = this[name] ?: return null
    if (element.isJsonNull) return null
    // Blank strings count as absent, like a missing key or JSON null.
    return element.asString.takeIf { it.isNotBlank() }
}

internal fun JsonObject.optDoubleOrZero(name: String): Double {
    val element = this[name] ?: return 0.0
    if (element.isJsonNull) return 0.0
    // Values that cannot be read as a number give 0.0.
    return runCatching { element.asDouble }.getOrDefault(0.0)
}
