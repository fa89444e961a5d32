/*
 * STAND-IN for youtubedl-android's YoutubeDLRequest: a URL and the yt-dlp options added to it, read
 * by the YoutubeDL stand-in.
 */
package com.yausername.youtubedl_android

class YoutubeDLRequest(val url: String) {
    internal val options = mutableListOf<Pair<String, String?>>()

    fun addOption(option: String): YoutubeDLRequest = apply { options += option to null }

    fun addOption(option: String, argument: String): YoutubeDLRequest = apply { options += option to argument }

    internal fun has(option: String) = options.any { it.first == option }

    internal fun values(option: String) = options.filter { it.first == option }.mapNotNull { it.second }

    internal fun value(option: String) = values(option).lastOrNull()
}
