/*
 * STAND-IN (runs only): the start command of the replacement server (see README "Replacement server").
 * Usage: stubs.server.MainKt [--load data.json]...  Each data file is {"<area>": {...}}; see each
 * area's load() for its section.
 */
package stubs.server

import java.io.File

fun main(args: Array<String>) {
    val server = ReplacementServer.start()
    var i = 0
    while (i < args.size) {
        require(args[i] == "--load" && i + 1 < args.size) { "Usage: [--load data.json]..." }
        server.load(File(args[i + 1]))
        i += 2
    }
    println("Replacement server on ${server.address.hostAddress}:${ReplacementServer.PORT} for ${server.hosts.joinToString()}")
    Thread.currentThread().join()
}
