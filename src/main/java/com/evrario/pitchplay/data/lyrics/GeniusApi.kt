package com.evrario.pitchplay.data.lyrics

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

/**
 * Used only for API calls; song pages are fetched from each hit's own url.
 */
internal const val BASE_URL = "https://api.genius.com"
internal const val TAG = "GeniusApi"

/**
 * Plain HttpURLConnection client for the Genius public API.
 *
 * API requests carry a Bearer access token; song pages are fetched
 * without it.
 */
class GeniusApi {

    private val token: String get() = "YOUR_GENIUS_ACCESS_TOKEN"

    /** Song hits for [query]. Empty list for a query shorter than two characters. */
    suspend fun search(query: String, limit: Int = 8): List<GeniusSongHit> =
        withContext(Dispatchers.IO) {
            val q = query.trim()
            // Queries under two characters after trimming never reach the network.
            if (q.length < 2) return@withContext emptyList()

            val endpoint = "$BASE_URL/search?q=${
                URLEncoder.encode(q, "UTF-8")}&per_page=$limit"
            // A non-success status makes inputStream throw, and malformed JSON throws, so errors
            // reach the caller instead of an empty list.
            val root = JSONObject(apiGet(endpoint))
            val hits = root.getJSONObject("response").getJSONArray("hits")

            buildList {
                for (i in 0 until hits.length()) {
                    val result = hits.getJSONObject(i).getJSONObject("result")
                    val id = result.optString("id", "")
                    // Hits without an id are skipped; other missing fields become empty strings.
                    if (id.isBlank()) continue
                    val primaryArtist = result.optJSONObject("primary_artist")
                    add(
                        GeniusSongHit(
                            id = id,
                            title = result.optString("title", "").trim(),
                            artist = primaryArtist?.optString("name", "")?.trim().orEmpty(),
                            url = result.optString("url", ""),
                        )
                    )
                }
            }
        }

    /**
     * Raw lyrics text for [hit], scraped from the song page. Metadata
     * noise is stripped by LyricsCleanup; a page without a lyrics
     * container yields an empty string.
     */
    suspend fun fetchLyrics(hit: GeniusSongHit): String =
        withContext(Dispatchers.IO) {
            val doc = Jsoup.parse(webGet(hit.url))
            // data-lyrics-container marks every lyrics block on the page
            // (they wrap the <br>-separated lines).
            val containers = doc.select("[data-lyrics-container=true]")
            // A missing container returns an empty string rather than throwing.
            if (containers.isEmpty()) {
                Log.w(TAG, "No lyrics container found at ${hit.url}")
                return@withContext ""
            }
            val sb = StringBuilder()
            for (container in containers) {
                extractText(container, sb)
                // The newline after each container keeps the last line of one block from joining
                // the first line of the next.
                sb.append('\n')
            }
            // The title lets cleanup drop a leading or trailing line that only repeats it.
            LyricsCleanup.clean(sb.toString(), hit.title)
        }

    /** Text-only walk: <br> becomes a newline, other elements are walked recursively. */
    private fun extractText(node: Node, sb: StringBuilder) {
        for (child in node.childNodes()) {
            when {
                child is TextNode -> sb.append(child.text())
                // This must precede the generic Element branch, which would recurse into an empty
                // <br> and emit no line break.
                child is Element && child.tagName() == "br" ->
                    sb.append('\n')
                child is Element -> extractText(child, sb)
            }
        }
    }

    internal fun apiGet(endpoint: String): String {
        val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            // The token goes only on API calls; webGet sends no Authorization header.
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("User-Agent", "PitchPlay/1.0")
            connectTimeout = 10_000
            readTimeout = 15_000
        }
        return conn.inputStream.bufferedReader().use { it.readText() }
    }

    private fun webGet(pageUrl: String): String {
        val conn = (URL(pageUrl).openConnection() as HttpURLConnection).apply {
            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36")
            instanceFollowRedirects = true
            connectTimeout = 10_000
            readTimeout = 20_000
        }
        return conn.inputStream.bufferedReader().use { it.readText() }
    }
}
