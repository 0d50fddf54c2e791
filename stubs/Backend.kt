// Stand-in for the backend at BuildConfig.API_BASE, a server that commands the devices and is not
// here: a small HTTP server on localhost taking the app's three posts. It refuses a body without
// deviceId and secret (401), and a secret other than [secret] when that is set; it keeps and prints
// what arrives, and answers a beat from its own settings: [live], [onShift] and [site].
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class Backend {
    @Volatile var live = true
    @Volatile var onShift = false
    /** {lat, lng, radius}, sent with a beat while on shift. */
    @Volatile var site: JSONObject? = null
    /** When set, the only secret accepted. */
    @Volatile var secret: String? = null

    /** (path, body) of each accepted post, in order of arrival. */
    val received = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        for (path in listOf("/api/hz/beat", "/api/hz/geoEvent", "/api/hz/deviceState")) {
            server.createContext(path) { ex ->
                val body = runCatching { JSONObject(ex.requestBody.bufferedReader().readText()) }.getOrNull()
                val (code, reply) = when {
                    ex.requestMethod != "POST" -> 405 to JSONObject()
                    body == null -> 400 to JSONObject().put("error", "bad json")
                    body.optString("deviceId").isEmpty() || body.optString("secret").isEmpty() ||
                        (secret != null && body.optString("secret") != secret) -> 401 to JSONObject().put("error", "unknown device")
                    else -> {
                        received += path to body
                        println("backend: $path $body")
                        200 to if (path == "/api/hz/beat") beatReply() else JSONObject().put("ok", true)
                    }
                }
                val bytes = reply.toString().toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(code, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
        }
    }

    private fun beatReply(): JSONObject = JSONObject().put("live", live).put("onShift", onShift).apply {
        if (onShift) site?.let { put("site", it) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    fun bodies(path: String): List<JSONObject> = received.filter { it.first == path }.map { it.second }
}
