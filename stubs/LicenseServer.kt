// Stand-in for the licence server (not the real one): it reads the key sent to it and always
// refuses, as no licence can be had here.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONObject

class LicenseServer(port: Int) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The keys it was asked about, oldest first. */
    val keys: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    init {
        server.createContext("/") { ex ->
            val form = ex.requestBody.readBytes().decodeToString().split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val key = form["licensekey"].orEmpty()
            keys += key
            val answer = JSONObject().put("status", "Invalid").put("message", "The licence key $key is not valid.")
            val bytes = answer.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    fun start(): LicenseServer = apply { server.start() }
    fun stop() = server.stop(0)
}
