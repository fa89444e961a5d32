/*
 * STAND-IN for youtubedl-android's YoutubeDL, with only the members the app calls. The real library
 * runs yt-dlp (Python) on the device; this one does in Kotlin the part of a yt-dlp run that the app
 * asks for: it asks YouTube's player endpoint (the replacement server, stubs/server) for the video as
 * the --extractor-args player client, picks the format that -f names, downloads it with the
 * --user-agent and --add-headers given, reporting progress through the callback, and writes the file
 * that -o names and, with --write-info-json, the info file beside it. -x needs the FFmpeg stand-in set
 * up and keeps audio that is already in --audio-format (it converts nothing).
 */
package com.yausername.youtubedl_android

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.yausername.ffmpeg.FFmpeg
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object YoutubeDL {
    private const val PLAYER = "https://www.youtube.com/youtubei/v1/player"
    private val VIDEO_ID = Regex("(?:[?&]v=|youtu\\.be/|/shorts/|/embed/|/live/)([A-Za-z0-9_-]{11})")
    private val FILTER = Regex("\\[(\\w+)(<=|=)([^]]+)]")

    @Volatile
    private var initialized = false

    @JvmStatic
    fun getInstance(): YoutubeDL = this

    /**
     * Only sets a flag here; the real init unpacks the bundled Python and yt-dlp and can throw
     * YoutubeDLException, which this stub never does.
     */
    fun init(appContext: Context) {
        initialized = true
    }

    /** There is no yt-dlp binary to replace here; like the real update, it needs init first. */
    fun updateYoutubeDL(appContext: Context) {
        checkInitialized()
    }

    /**
     * Always returns one fixed string for any context; the real version reports the installed
     * yt-dlp version and can return null.
     */
    fun version(appContext: Context?): String? = "stand-in"

    /**
     * processId is ignored here, so the library's cancel by process id cannot stop this run; the
     * real execute runs yt-dlp as a separate process.
     */
    fun execute(
        request: YoutubeDLRequest,
        processId: String? = null,
        callback: ((Float, Long, String) -> Unit)? = null,
    ): YoutubeDLResponse {
        checkInitialized()
        val id = VIDEO_ID.find(request.url)?.groupValues?.get(1) ?: fail("Unsupported URL: ${request.url}")
        val client = request.value("--extractor-args")?.substringAfter("youtube:")?.split(';')
            ?.firstNotNullOfOrNull { it.substringAfter("player_client=", "").ifEmpty { null } } ?: "web"
        val headers = mutableMapOf("User-Agent" to (request.value("--user-agent") ?: "Mozilla/5.0"))
        request.values("--add-headers").forEach { headers[it.substringBefore(':')] = it.substringAfter(':') }

        val query = JsonObject().apply {
            addProperty("videoId", id)
            add("context", JsonObject().apply { add("client", JsonObject().apply { addProperty("clientName", client) }) })
        }
        val player = JsonParser.parseString(post(PLAYER, query.toString(), headers)).asJsonObject
        val status = player.getAsJsonObject("playabilityStatus")
        if (status?.get("status")?.asString != "OK") {
            fail("[youtube] $id: ${status?.get("reason")?.asString ?: "Video unavailable"}")
        }
        val details = player.getAsJsonObject("videoDetails")
        val formats = player.getAsJsonObject("streamingData").getAsJsonArray("adaptiveFormats").map { it.asJsonObject }
        val format = select(request.value("-f") ?: "best", formats) ?: fail("[youtube] $id: Requested format is not available")
        val ext = extension(format)
        if (request.has("-x")) {
            if (!FFmpeg.initialized) fail("Postprocessing: ffprobe and ffmpeg not found")
            val target = request.value("--audio-format") ?: "best"
            if (target != "best" && target != ext) fail("Postprocessing: this stand-in cannot convert $ext to $target")
        }

        val fields = mapOf("id" to id, "title" to details.get("title").asString, "ext" to ext)
        val template = request.value("-o") ?: "%(title)s [%(id)s].%(ext)s"
        val output = File(fill(template, fields)).apply { parentFile?.mkdirs() }
        download(format.get("url").asString, headers, output, callback)
        if (request.has("--write-info-json")) {
            val info = mapOf(
                "id" to id,
                "title" to details.get("title").asString,
                "track" to details.get("musicTrack")?.asString,
                "artist" to details.get("musicArtist")?.asString,
                "uploader" to details.get("author").asString,
                "channel" to details.get("author").asString,
                "duration" to details.get("lengthSeconds").asString.toDouble(),
                "format_id" to format.get("itag").asString,
                "ext" to ext,
                "webpage_url" to request.url,
            )
            File(fill(template, fields + ("ext" to "info.json"))).writeText(Gson().toJson(info))
        }
        return YoutubeDLResponse(request.url, 0, "[download] Destination: $output")
    }

    private fun checkInitialized() {
        if (!initialized) throw IllegalStateException("instance not initialized")
    }

    /**
     * Failures surface as IOException here, whereas the real execute throws YoutubeDLException
     * when yt-dlp fails.
     */
    private fun fail(message: String): Nothing = throw IOException("ERROR: $message")

    private fun extension(format: JsonObject) = when (format.get("mimeType").asString.substringBefore(';')) {
        "audio/mp4" -> "m4a"
        "video/mp4" -> "mp4"
        else -> "webm"
    }

    /** First alternative of a format spec ("bestaudio/best", "bestvideo[height<=720][ext=mp4]/...") that any format meets. */
    private fun select(spec: String, formats: List<JsonObject>): JsonObject? = spec.split('/').firstNotNullOfOrNull { alternative ->
        val kind = alternative.substringBefore('[')
        val filters = FILTER.findAll(alternative).map { it.destructured }.toList()
        formats.filter { format ->
            val mime = format.get("mimeType").asString
            val kindMatches = when (kind) {
                "bestaudio" -> mime.startsWith("audio/")
                "bestvideo" -> mime.startsWith("video/")
                else -> kind == "best"
            }
            kindMatches && filters.all { (key, op, value) ->
                val actual = if (key == "ext") extension(format) else format.get(key)?.asString ?: return@all false
                val order = actual.toLongOrNull()?.let { a -> value.toLongOrNull()?.let { a.compareTo(it) } }
                if (op == "=") actual == value else order != null && order <= 0
            }
        }.maxWithOrNull(compareBy<JsonObject>({ it.get("height")?.asInt ?: 0 }, { it.get("bitrate").asLong }))
    }

    private fun fill(template: String, fields: Map<String, String>) =
        Regex("%\\((\\w+)\\)s").replace(template) { fields[it.groupValues[1]] ?: "NA" }

    private fun open(url: String, headers: Map<String, String>) = (URL(url).openConnection() as HttpURLConnection).apply {
        headers.forEach { (name, value) -> setRequestProperty(name, value) }
        connectTimeout = 20_000
        readTimeout = 30_000
    }

    private fun post(url: String, body: String, headers: Map<String, String>): String {
        val connection = open(url, headers).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write(body.toByteArray()) }
        }
        try {
            if (connection.responseCode != 200) fail("HTTP Error ${connection.responseCode}: ${connection.responseMessage}")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun download(url: String, headers: Map<String, String>, output: File, callback: ((Float, Long, String) -> Unit)?) {
        val connection = open(url, headers)
        val part = File(output.path + ".part")
        try {
            if (connection.responseCode != 200) {
                fail("unable to download video data: HTTP Error ${connection.responseCode}: ${connection.responseMessage}")
            }
            val total = connection.contentLengthLong
            val started = System.currentTimeMillis()
            var done = 0L
            connection.inputStream.use { input ->
                part.outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        done += read
                        if (total > 0) {
                            val percent = done * 100f / total
                            val eta = (total - done) * (System.currentTimeMillis() - started) / done / 1000
                            callback?.invoke(percent, eta, "[download] %5.1f%% of %d bytes".format(percent, total))
                        }
                    }
                }
            }
            if (total > 0 && done != total) fail("Did not get all the data: $done of $total bytes")
            if (!part.renameTo(output)) fail("Unable to rename ${part.name}")
        } finally {
            part.delete()
            connection.disconnect()
        }
    }
}
