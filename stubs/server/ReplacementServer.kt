/*
 * STAND-IN (tests and runs only, not part of the app): the replacement server for the outside hosts
 * that PitchPlay calls over HTTPS. One JDK HttpsServer on port 443 of a loopback address serves every
 * host; the build maps the host names to that address (target/stub/hosts, read through the JVM's
 * jdk.net.hosts.file) and makes a self-signed certificate that only tests and runs trust
 * (javax.net.ssl.trustStore). It holds only what a test or the start command (Main.kt) puts in it.
 *
 * Adding a host: put its name in the pom's stub.hosts; adding routes: write an Area (see
 * GeniusHosts.kt) and register it below with area("name", ...).
 */
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Security
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** One group of routes and the data they serve. */
interface Area {
    /** Forgets every piece of data put in since start. */
    fun reset()

    /** Takes this area's section of a start command's data file; relative paths are resolved in [baseDir]. */
    fun load(section: JsonObject, baseDir: File)
}

/** Ends a request with [status] and [message]. */
class HttpError(val status: Int, message: String) : Exception(message)

/** Ends a request with [status] and the API's error body {"code": [code]}. */
fun fail(status: Int, code: String): Nothing = throw HttpError(status, "{\"code\":\"$code\"}")

/** The lower-case hex [algorithm] digest of [bytes]. */
fun hex(bytes: ByteArray, algorithm: String = "SHA-256") =
    MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }

/** The app's own server: private library, groups, blobs and the update feed. */
const val SYNC_HOST = "sync.pitchplay.example"

class ReplacementServer private constructor(val address: InetAddress, val hosts: List<String>) {
    private class Route(val host: String, val method: String, val pathPrefix: String, val handler: (StubExchange) -> Unit)

    private val routes = CopyOnWriteArrayList<Route>()
    private val areas = linkedMapOf<String, Area>()

    val youtube = area("youtube", YouTubeHosts(this))
    val genius = area("genius", GeniusHosts(this))
    val updates = area("updates", UpdateFeedHost(this))
    val cloud = area("cloud", CloudHosts(this))
    val blobs = area("blobs", BlobHosts(this, cloud))
    val groups = area("groups", GroupHosts(this, cloud))

    private fun <T : Area> area(name: String, area: T): T = area.also { areas[name] = it }

    /** Serves [method] requests to https://[host][pathPrefix]...; the longest matching prefix wins. */
    fun route(host: String, method: String, pathPrefix: String, handler: (StubExchange) -> Unit) {
        require(host in hosts) { "$host is not mapped to this server: add it to the pom's stub.hosts" }
        routes += Route(host, method, pathPrefix, handler)
    }

    fun reset() = areas.values.forEach { it.reset() }

    /** Loads a data file: {"<area>": {...}, ...}. */
    fun load(file: File) {
        val root = JsonParser.parseString(file.readText()).asJsonObject
        for ((name, section) in root.entrySet()) {
            val area = areas[name] ?: error("Unknown section '$name' (known: ${areas.keys})")
            area.load(section.asJsonObject, file.absoluteFile.parentFile)
        }
    }

    private fun dispatch(http: HttpExchange) {
        val exchange = StubExchange(http)
        try {
            val route = routes.filter {
                it.host == exchange.host && it.method == exchange.method && exchange.path.startsWith(it.pathPrefix)
            }.maxByOrNull { it.pathPrefix.length }
                ?: throw HttpError(404, "No route for ${exchange.method} https://${exchange.host}${exchange.path}")
            route.handler(exchange)
        } catch (e: HttpError) {
            exchange.text(e.status, e.message.orEmpty())
        } catch (e: Exception) {
            exchange.text(500, "${e.javaClass.simpleName}: ${e.message}")
        } finally {
            http.close()
        }
    }

    companion object {
        const val PORT = 443

        @Volatile
        private var running: ReplacementServer? = null

        /**
         * Starts the server once per JVM and returns it with no data in it. The address is the one
         * that jdk.net.hosts.file gives every host; it must be a loopback address.
         */
        @Synchronized
        fun start(): ReplacementServer = (running ?: launch().also { running = it }).apply { reset() }

        private fun launch(): ReplacementServer {
            val hostsFile = File(
                System.getProperty("jdk.net.hosts.file") ?: error("Set -Djdk.net.hosts.file (target/stub/hosts)"),
            )
            val entries = hostsFile.readLines().map { it.trim().split(Regex("\\s+")) }
                .filter { it.size >= 2 && it[1] != "localhost" }
            val address = entries.map { InetAddress.getByName(it[0]) }.distinct().singleOrNull()
                ?: error("$hostsFile must map every host to one address")
            check(address.isLoopbackAddress) { "$address is not a loopback address" }
            val password = System.getProperty("stub.storepass", "").toCharArray()
            val keys = KeyStore.getInstance("PKCS12").apply {
                File(System.getProperty("stub.keystore") ?: error("Set -Dstub.keystore (target/stub/server.p12)"))
                    .inputStream().use { load(it, password) }
            }
            // The server side keeps to the JDK's own TLS, whatever provider the client's JVM puts first.
            val keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, password) }
            val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(keyManagers.keyManagers, null, null) }
            // The JDK's TLS sets up its named groups once per JVM with the providers then in force; Conscrypt,
            // which Robolectric puts first, cannot describe some of them, so that set-up runs without it.
            val providers = Security.getProviders().toList()
            providers.filter { it.name == "Conscrypt" }.forEach { Security.removeProvider(it.name) }
            try {
                tls.createSSLEngine()
            } finally {
                providers.forEachIndexed { i, provider -> if (provider.name == "Conscrypt") Security.insertProviderAt(provider, i + 1) }
            }
            val stub = ReplacementServer(address, entries.map { it[1] })
            HttpsServer.create(InetSocketAddress(address, PORT), 0).apply {
                httpsConfigurator = HttpsConfigurator(tls)
                executor = Executors.newCachedThreadPool { r -> Thread(r, "replacement-server").apply { isDaemon = true } }
                createContext("/") { stub.dispatch(it) }
                start()
            }
            return stub
        }
    }
}

/** One request and the helpers to answer it. */
class StubExchange(private val http: HttpExchange) {
    val method: String = http.requestMethod
    val host: String = http.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
    val path: String = http.requestURI.path
    val query: Map<String, String> = http.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    fun header(name: String): String? = http.requestHeaders.getFirst(name)

    fun responseHeader(name: String, value: String) = http.responseHeaders.set(name, value)

    fun body(): ByteArray = http.requestBody.readBytes()

    fun bodyJson(): JsonObject = runCatching { JsonParser.parseString(String(body())).asJsonObject }
        .getOrElse { throw HttpError(400, "Body is not a JSON object") }

    fun bytes(status: Int, type: String, data: ByteArray) {
        http.responseHeaders.set("Content-Type", type)
        http.sendResponseHeaders(status, if (data.isEmpty()) -1 else data.size.toLong())
        if (data.isNotEmpty()) http.responseBody.use { it.write(data) }
    }

    fun text(status: Int, text: String, type: String = "text/plain; charset=utf-8") = bytes(status, type, text.toByteArray())

    fun json(status: Int, value: Any) = text(status, gson.toJson(value), "application/json; charset=utf-8")

    fun redirect(status: Int, location: String) {
        http.responseHeaders.set("Location", location)
        bytes(status, "text/plain", ByteArray(0))
    }

    private companion object {
        val gson = Gson()
    }
}
