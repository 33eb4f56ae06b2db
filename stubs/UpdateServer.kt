// Stand-in for the update server (not the real one): it describes the release file it is given
// (version from its name "app-<versionCode>-<versionName>.apk", size and sha256 from its bytes,
// read when it starts) at /release.json and serves the file itself at /app.apk.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONObject

class UpdateServer(port: Int, private val file: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val release: JSONObject

    init {
        val (code, name) = file.name.removePrefix("app-").removeSuffix(".apk").split('-', limit = 2)
        val bytes = file.readBytes()
        release = JSONObject().put("versionCode", code.toInt()).put("versionName", name)
            .put("url", "http://127.0.0.1:$port/app.apk").put("notes", "Release $name")
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
            .put("sizeBytes", bytes.size.toLong()).put("required", false)
        server.createContext("/") { ex ->
            val body = when (ex.requestURI.path) {
                "/release.json" -> release.toString().toByteArray()
                "/app.apk" -> file.readBytes()
                else -> null
            }
            if (body == null) ex.sendResponseHeaders(404, -1) else {
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            ex.close()
        }
    }

    fun start(): UpdateServer = apply { server.start() }
    fun stop() = server.stop(0)
}
