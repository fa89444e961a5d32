package com.evrario.pitchplay.data.download

import java.net.URI

/**
 * The video id in a YouTube link: the 11 characters that yt-dlp's %(id)s gives, which name the
 * downloaded files and the song. Watch, youtu.be, shorts, embed and live links, on the www, m and
 * music hosts; null for anything else.
 */
object YouTubeUrl {
    private val ID = Regex("[A-Za-z0-9_-]{11}")

    fun extractId(url: String): String? {
        val text = url.trim().let { if ("://" in it) it else "https://$it" }
        val uri = runCatching { URI(text) }.getOrNull() ?: return null
        if (uri.scheme?.lowercase() !in setOf("http", "https")) return null
        val host = uri.host?.lowercase()?.removePrefix("www.") ?: return null
        val segments = uri.path.orEmpty().split('/').filter { it.isNotEmpty() }
        val candidate = when (host) {
            "youtu.be" -> segments.firstOrNull()
            "youtube.com", "m.youtube.com", "music.youtube.com", "youtube-nocookie.com" -> when (segments.firstOrNull()) {
                "watch" -> uri.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("v=") }?.removePrefix("v=")
                "shorts", "embed", "live", "v" -> segments.getOrNull(1)
                else -> null
            }
            else -> null
        }
        return candidate?.takeIf { ID.matches(it) }
    }
}
