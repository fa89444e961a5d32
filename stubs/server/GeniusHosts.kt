/*
 * STAND-IN (tests and runs only): api.genius.com's search and genius.com's song pages, computed from
 * the songs that a test or the start command puts in. Search needs "Authorization: Bearer <token>"
 * with a token that was put in (addToken), as the real API needs a client access token.
 */
package stubs.server

import com.google.gson.JsonObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class GeniusHosts(server: ReplacementServer) : Area {
    data class SongPage(val id: Long, val title: String, val artist: String, val lyrics: String) {
        val path: String get() = "/" + "$artist $title lyrics".replace(Regex("[^A-Za-z0-9]+"), "-").trim('-')
        val url: String get() = "https://genius.com$path"
    }

    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val songs = CopyOnWriteArrayList<SongPage>()
    private val ids = AtomicLong(1000)

    init {
        server.route("api.genius.com", "GET", "/search") { search(it) }
        server.route("genius.com", "GET", "/") { page(it) }
    }

    fun addToken(token: String) {
        tokens += token
    }

    fun addSong(title: String, artist: String, lyrics: String): SongPage =
        SongPage(ids.incrementAndGet(), title, artist, lyrics).also { songs += it }

    override fun reset() {
        tokens.clear()
        songs.clear()
    }

    override fun load(section: JsonObject, baseDir: File) {
        section.getAsJsonArray("tokens")?.forEach { addToken(it.asString) }
        section.getAsJsonArray("songs")?.forEach {
            val song = it.asJsonObject
            val lyrics = song.get("lyrics")?.asString ?: baseDir.resolve(song.get("lyricsFile").asString).readText()
            addSong(song.get("title").asString, song.get("artist").asString, lyrics)
        }
    }

    private fun search(exchange: StubExchange) {
        val token = exchange.header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
        if (token == null || token !in tokens) throw HttpError(401, "Missing or unknown access token")
        // Only words of the title and artist are matched here, and hits are ordered by how many
        // query words they share and then by the order the songs were added; the search at
        // api.genius.com ranks results by its own relevance and also finds songs from words in
        // their lyrics.
        val words = words(exchange.query["q"].orEmpty())
        if (words.isEmpty()) throw HttpError(400, "Parameter q is required")
        val limit = exchange.query["per_page"]?.toIntOrNull()?.coerceIn(1, 50) ?: 10
        // A song scores one point for each query word found in its title or artist.
        val hits = songs.map { song -> song to words.count { it in words("${song.title} ${song.artist}") } }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<SongPage, Int>> { it.second }.thenBy { it.first.id })
            .take(limit)
            .map { (song, _) ->
                mapOf(
                    "type" to "song",
                    "result" to mapOf(
                        "id" to song.id, "title" to song.title, "url" to song.url,
                        "primary_artist" to mapOf("name" to song.artist),
                    ),
                )
            }
        exchange.json(200, mapOf("meta" to mapOf("status" to 200), "response" to mapOf("hits" to hits)))
    }

    private fun page(exchange: StubExchange) {
        // A page here holds only the title, the artist and bare stanza lines; genius.com song
        // pages carry far more markup, such as scripts and annotation links inside the lyrics
        // containers.
        val song = songs.firstOrNull { it.path == exchange.path } ?: throw HttpError(404, "Page not found")
        // One lyrics container per stanza, its lines separated by <br>, as the song pages have them.
        val containers = song.lyrics.trim().split(Regex("\\n\\s*\\n")).joinToString("\n") { stanza ->
            "<div data-lyrics-container=\"true\">" + stanza.lines().joinToString("<br>") { escape(it) } + "</div>"
        }
        exchange.text(
            200,
            "<!DOCTYPE html><html><head><title>${escape(song.artist)} – ${escape(song.title)} Lyrics</title></head>" +
                "<body><h1>${escape(song.title)}</h1><h2>${escape(song.artist)}</h2>\n$containers\n</body></html>",
            "text/html; charset=utf-8",
        )
    }

    private fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.toSet()

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
