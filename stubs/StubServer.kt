/*
 * Stand-in for the API and the CDN, which can't be had here: a small HTTP server on this
 * machine's loopback address. As the CDN it serves config.json and engine.js from this folder
 * for any workspace. As the API it merges each user's state deltas (a new state ID each time;
 * 204 unless unseen events are asked for, then the merged state), keeps legacy state per user and
 * keeps the posted events. It prints each request it gets.
 */
package stubs

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class StubServer(port: Int = 0) : Closeable {
    private val jsonAdapter = Moshi.Builder().build()
        .adapter<Map<String, Any?>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
        .serializeNulls()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val lastStateId = AtomicLong()

    /** The merged query states per user. */
    val states = ConcurrentHashMap<String, Map<String, Any?>>()

    /** The legacy state per user. */
    val legacyStates = ConcurrentHashMap<String, String>()

    /** The posted events, each with its client info. */
    val events = CopyOnWriteArrayList<Map<String, Any?>>()

    val url get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().decodeToString()
        println("${exchange.requestMethod} ${exchange.requestURI} $body")
        val post = exchange.requestMethod == "POST"
        when {
            !post && path.endsWith("/config.json") -> respond(exchange, 200, resource("config.json"))
            !post && path.endsWith("/engine.js") -> respond(exchange, 200, resource("engine.js"))
            post && path.endsWith("/state") -> mergeState(exchange, jsonAdapter.fromJson(body)!!)
            post && path.endsWith("/state/legacy") -> jsonAdapter.fromJson(body)!!.let {
                legacyStates[it["userId"] as String] = it["state"] as String
                respond(exchange, 204, null)
            }
            post && path.endsWith("/events") -> {
                events.add(jsonAdapter.fromJson(body)!!)
                respond(exchange, 204, null)
            }
            else -> respond(exchange, 404, "Not found: $path")
        }
    }

    private fun mergeState(exchange: HttpExchange, body: Map<String, Any?>) {
        val userId = body["userId"] as String
        val delta = jsonAdapter.fromJson(body["state"] as String)!!
        val merged = states.compute(userId) { _, state ->
            (state.orEmpty() + delta).filterValues { it != null }
        }!!
        val stateId = lastStateId.incrementAndGet()
        if (exchange.requestURI.query?.contains("fetchUnseenEvents=true") == true) {
            respond(exchange, 200, jsonAdapter.toJson(mapOf("state" to jsonAdapter.toJson(merged), "stateId" to stateId)))
        } else {
            respond(exchange, 204, null)
        }
    }

    private fun resource(name: String) = javaClass.getResource("/$name")!!.readText()

    private fun respond(exchange: HttpExchange, code: Int, text: String?) {
        val bytes = text?.encodeToByteArray()
        exchange.sendResponseHeaders(code, bytes?.size?.toLong() ?: -1L)
        bytes?.let { exchange.responseBody.write(it) }
    }

    override fun close() = server.stop(0)
}

/** Starts the stand-in on the port given as the first argument, or on 8080. */
fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toInt() ?: 8080)
    println("Stand-in API and CDN at ${server.url}")
}
