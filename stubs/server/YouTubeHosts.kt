/*
 * STAND-IN (tests and runs only): YouTube as the youtubedl-android stand-in (stubs/libs) reaches it.
 * The player endpoint on www.youtube.com answers a video id with the video's details and formats; the
 * media host serves each format's bytes, and refuses (HTTP 403) a format to the clients listed for it.
 * Videos and their files are what a test or the start command puts in.
 */
package stubs.server

import com.google.gson.JsonObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Answers the player endpoint and the media host from videos held in memory by id. Each format URL
 * carries the name of the client that asked, and the media host answers 403 when that name is in
 * the format's refused clients. An unknown video still gets HTTP 200, with playability status
 * ERROR, rather than an HTTP error.
 */
class YouTubeHosts(server: ReplacementServer) : Area {
    class Format(
        val itag: Int,
        val mimeType: String,
        val data: ByteArray,
        val height: Int? = null,
        val refusedClients: Set<String> = emptySet(),
    )

    class Video(
        val id: String,
        val title: String,
        val uploader: String,
        val durationSec: Double,
        val formats: List<Format>,
        val track: String? = null,
        val artist: String? = null,
    )

    private val videos = ConcurrentHashMap<String, Video>()

    init {
        server.route(WEB_HOST, "POST", "/youtubei/v1/player") { player(it) }
        server.route(MEDIA_HOST, "GET", "/videoplayback") { media(it) }
    }

    fun addVideo(video: Video) {
        videos[video.id] = video
    }

    override fun reset() = videos.clear()

    override fun load(section: JsonObject, baseDir: File) {
        section.getAsJsonArray("videos")?.forEach { element ->
            val v = element.asJsonObject
            val formats = v.getAsJsonArray("formats").map { f ->
                val format = f.asJsonObject
                Format(
                    itag = format.get("itag").asInt,
                    mimeType = format.get("mimeType").asString,
                    data = baseDir.resolve(format.get("file").asString).readBytes(),
                    height = format.get("height")?.asInt,
                    refusedClients = format.getAsJsonArray("refusedClients")?.map { it.asString }?.toSet().orEmpty(),
                )
            }
            addVideo(
                Video(
                    v.get("id").asString, v.get("title").asString, v.get("uploader").asString,
                    v.get("duration").asDouble, formats, v.get("track")?.asString, v.get("artist")?.asString,
                ),
            )
        }
    }

    private fun player(exchange: StubExchange) {
        val body = exchange.bodyJson()
        val id = body.get("videoId")?.asString ?: throw HttpError(400, "videoId is required")
        val client = body.getAsJsonObject("context")?.getAsJsonObject("client")?.get("clientName")?.asString
            ?: throw HttpError(400, "context.client.clientName is required")
        val video = videos[id]
            ?: return exchange.json(200, mapOf("playabilityStatus" to mapOf("status" to "ERROR", "reason" to "Video unavailable")))
        val formats = video.formats.map { format ->
            mapOf(
                "itag" to format.itag,
                "mimeType" to format.mimeType,
                "height" to format.height,
                "contentLength" to format.data.size.toString(),
                "bitrate" to (format.data.size * 8 / video.durationSec.coerceAtLeast(1.0)).toLong(),
                "url" to "https://$MEDIA_HOST/videoplayback?id=$id&itag=${format.itag}&c=$client",
            )
        }
        val details = mapOf(
            "videoId" to id, "title" to video.title, "author" to video.uploader,
            "lengthSeconds" to video.durationSec.toString(), "musicTrack" to video.track, "musicArtist" to video.artist,
        )
        exchange.json(
            200,
            mapOf("playabilityStatus" to mapOf("status" to "OK"), "videoDetails" to details, "streamingData" to mapOf("adaptiveFormats" to formats)),
        )
    }

    private fun media(exchange: StubExchange) {
        val video = videos[exchange.query["id"]] ?: throw HttpError(404, "Not Found")
        val format = video.formats.firstOrNull { it.itag.toString() == exchange.query["itag"] } ?: throw HttpError(404, "Not Found")
        if (exchange.query["c"] in format.refusedClients) throw HttpError(403, "Forbidden")
        exchange.bytes(200, format.mimeType, format.data)
    }

    companion object {
        const val WEB_HOST = "www.youtube.com"
        const val MEDIA_HOST = "rr1---sn-stub.googlevideo.com"
    }
}
