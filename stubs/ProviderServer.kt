// Stand-in for the provider's server (not the real thing): a small HTTP server on this machine that
// answers the Stalker portal calls, Xtream's player_api.php, xmltv.php and get.php, an M3U playlist
// with its XMLTV guide, and a few KB of stream bytes for live, film, episode and catch-up links.
// Every answer is computed from the request and from catalogue.json beside this file.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class ProviderServer(port: Int = 0, catalogue: File = File("stubs/catalogue.json")) {
    private val data = JSONObject(catalogue.readText())
    private val account = data.getJSONObject("account")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val tokens = ConcurrentHashMap.newKeySet<String>()

    /** Every request path with its query, oldest first. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    /** The Authorization header of every request that carried one, with its path. */
    val authorizations: MutableList<Pair<String, String>> = java.util.Collections.synchronizedList(ArrayList())

    val url: String get() = "http://127.0.0.1:${server.address.port}"
    val mac: String get() = account.getString("mac")
    val username: String get() = account.getString("username")
    val password: String get() = account.getString("password")

    init {
        server.createContext("/") { ex ->
            try {
                requests += ex.requestURI.toString()
                ex.requestHeaders.getFirst("Authorization")?.let { authorizations += ex.requestURI.path to it }
                route(ex)
            } catch (e: Exception) {
                send(ex, 500, e.toString())
            } finally {
                ex.close()
            }
        }
    }

    fun start(): ProviderServer = apply { server.start() }
    fun stop() = server.stop(0)

    // ---- helpers ------------------------------------------------------------------------

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun send(ex: HttpExchange, code: Int, body: String, type: String = "application/json") =
        send(ex, code, body.toByteArray(), type)

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    private fun js(ex: HttpExchange, value: Any?) = send(ex, 200, JSONObject().put("js", value ?: JSONObject.NULL).toString())

    private fun list(key: String): List<JSONObject> = data.getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun channels() = list("channels")
    private fun channel(id: String?) = channels().firstOrNull { it.getString("id") == id }

    /** A page of [rows] as the portal sends lists: total, page size and the page's rows. */
    private fun page(rows: List<JSONObject>, page: Int, size: Int) = JSONObject()
        .put("total_items", rows.size).put("max_page_items", size)
        .put("data", JSONArray(rows.drop((page.coerceAtLeast(1) - 1) * size).take(size)))

    private fun day(iso: String): Long =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(iso)!!.time

    /** The channel's programmes overlapping [from, until): one show an hour, cycling through its shows. */
    private fun programmes(ch: JSONObject, from: Long, until: Long): List<Programme> {
        val shows = ch.getJSONArray("shows")
        val out = ArrayList<Programme>()
        var hour = from / HOUR
        while (hour * HOUR < until) {
            out += Programme(ch.getString("id"), hour * HOUR, (hour + 1) * HOUR, shows.getString((hour % shows.length()).toInt()))
            hour++
        }
        return out
    }

    private data class Programme(val channel: String, val start: Long, val stop: Long, val title: String) {
        val id get() = "$channel-${start / 1000}"
    }

    private fun archived(ch: JSONObject, p: Programme) =
        ch.optInt("archive_hours") > 0 && p.stop < System.currentTimeMillis() &&
            p.start > System.currentTimeMillis() - ch.optInt("archive_hours") * HOUR

    private fun stalkerEpg(ch: JSONObject, p: Programme) = JSONObject()
        .put("id", p.id).put("ch_id", p.channel).put("name", p.title).put("descr", "${p.title} on ${ch.getString("name")}")
        .put("start_timestamp", p.start / 1000).put("stop_timestamp", p.stop / 1000).put("mark_archive", if (archived(ch, p)) 1 else 0)

    private fun streamBytes(seed: String): ByteArray {
        // 32 MPEG-TS packets: sync byte, then the seed's bytes repeated.
        val fill = seed.toByteArray()
        // In this stub a live channel is a finite body of 32 packets (6,016 bytes), and then the
        // response ends. A provider's live stream, by contrast, keeps sending until the client
        // disconnects.
        return ByteArray(188 * 32) { i -> if (i % 188 == 0) 0x47 else fill[i % fill.size] }
    }

    /** A film or episode: a minute of silent constant-bitrate MP3 frames, so a player knows its length. */
    private fun filmBytes(): ByteArray {
        // MPEG-1 layer III, 128 kbit/s, 44.1 kHz: 417 bytes a frame, 38.28 frames a second.
        val frame = ByteArray(417).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x90.toByte(); it[3] = 0x64 }
        val out = java.io.ByteArrayOutputStream()
        // In this stub, films and episodes are 2,297 MP3 frames (about 60 seconds at 38.28 frames
        // a second), sent as audio/mpeg even for .mp4 and .mkv addresses. A provider sends the
        // film file itself in its own container.
        repeat(2297) { out.write(frame) }
        return out.toByteArray()
    }

    // ---- routing -------------------------------------------------------------------------

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = query(ex)
        when {
            path.endsWith("/portal.php") || path.endsWith("/server/load.php") -> stalker(ex, q)
            path == "/player_api.php" -> xtream(ex, q)
            path == "/xmltv.php" || path == "/guide.xml" ->
                if (path == "/guide.xml" || xtreamUser(q)) send(ex, 200, xmltv(), "application/xml") else send(ex, 401, "")
            path == "/get.php" -> if (xtreamUser(q)) send(ex, 200, m3u(true), "audio/x-mpegurl") else send(ex, 401, "")
            path == "/playlist.m3u" -> send(ex, 200, m3u(false), "audio/x-mpegurl")
            path.startsWith("/stream/archive/") && path.endsWith(".m3u8") -> archivePlaylist(ex, path)
            path.startsWith("/stream/vod/") -> if (q["token"] in tokens) send(ex, 200, filmBytes(), "audio/mpeg") else send(ex, 403, "")
            path.startsWith("/stream/") -> streamOrRefuse(ex, q["token"] == null || q["token"] in tokens, path)
            path.startsWith("/timeshift/") -> timeshift(ex, path)
            path.startsWith("/live/") || path.startsWith("/movie/") || path.startsWith("/series/") -> {
                val parts = path.split('/')
                if (parts.getOrNull(2) != username || parts.getOrNull(3) != password) send(ex, 403, "")
                else if (path.startsWith("/live/")) send(ex, 200, streamBytes(path), "video/mp2t")
                else send(ex, 200, filmBytes(), "audio/mpeg")
            }
            else -> send(ex, 404, "")
        }
    }

    private fun streamOrRefuse(ex: HttpExchange, allowed: Boolean, path: String) =
        if (allowed) send(ex, 200, streamBytes(path), "video/mp2t") else send(ex, 403, "")

    // ---- Stalker portal ------------------------------------------------------------------

    private fun stalker(ex: HttpExchange, q: Map<String, String>) {
        val cookieMac = ex.requestHeaders.getFirst("Cookie").orEmpty()
            .split(';').map { it.trim() }.firstOrNull { it.startsWith("mac=") }
            ?.let { URLDecoder.decode(it.removePrefix("mac="), "UTF-8") }
        val type = q["type"]
        val action = q["action"]
        if (type == "stb" && action == "handshake") {
            val token = UUID.randomUUID().toString().replace("-", "").uppercase()
            tokens += token
            return js(ex, JSONObject().put("token", token))
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token == null || token !in tokens) return send(ex, 401, "Unauthorized")
        val known = cookieMac.equals(mac, ignoreCase = true)
        val p = q["p"]?.toIntOrNull() ?: 1
        when ("$type/$action") {
            "stb/do_auth" -> js(ex, q["login"] == username && q["password"] == password)
            "stb/get_profile" -> js(ex, if (known) JSONObject().put("id", 1).put("status", 0).put("fname", account.getString("fname"))
                else JSONObject().put("status", 1).put("msg", "This device is not registered."))
            "account_info/get_main_info" -> js(ex, JSONObject().put("mac", mac).put("end_date", account.getString("end_date"))
                .put("tariff_plan", account.getString("tariff_plan")).put("phone", account.getString("phone")))
            else -> if (!known) send(ex, 403, "Forbidden") else stalkerContent(ex, q, "$type/$action", p, token)
        }
    }

    private fun stalkerChannel(ch: JSONObject) = JSONObject()
        .put("id", ch.getString("id")).put("name", ch.getString("name")).put("number", ch.getInt("number"))
        .put("cmd", "ffmpeg http://localhost/ch/${ch.getString("id")}").put("logo", "/logos/${ch.getString("id")}.png")
        .put("tv_genre_id", ch.getString("genre")).put("censored", if (ch.getString("genre") == "3") 1 else 0)
        .put("tv_archive", if (ch.optInt("archive_hours") > 0) 1 else 0).put("tv_archive_duration", ch.optInt("archive_hours"))

    private fun stalkerItem(row: JSONObject, series: Boolean) = JSONObject()
        .put("id", row.getString("id")).put("name", row.getString("name")).put("cmd", "/media/${row.getString("id")}.mpg")
        .put("screenshot_uri", "/posters/${row.getString("id")}.jpg").put("year", row.optString("year"))
        .put("genres_str", row.optString("genre")).put("time", row.optString("time")).put("rating_imdb", row.optString("rating"))
        .put("description", row.optString("description")).put("director", row.optString("director"))
        .put("actors", row.optString("actors")).put("is_series", if (series) 1 else 0)
        .put("category_id", row.getString("category")).put("added", row.optString("added"))

    private fun categories(key: String) =
        JSONArray(listOf(JSONObject().put("id", "*").put("title", "All")) + list(key).map { JSONObject(it.toString()) })

    private fun catalogue(key: String, q: Map<String, String>): List<JSONObject> {
        val search = q["search"]?.lowercase()
        val rows = list(key).filter { (q["category"] ?: "*") == "*" || it.getString("category") == q["category"] }
            .filter { search == null || search in it.getString("name").lowercase() }
        return when (q["sortby"]) {
            "name" -> rows.sortedBy { it.getString("name") }
            "rating" -> rows.sortedByDescending { it.optString("rating").toDoubleOrNull() ?: 0.0 }
            "released" -> rows.sortedByDescending { it.optString("year") }
            else -> rows.sortedByDescending { it.optString("added") }
        }
    }

    private fun stalkerContent(ex: HttpExchange, q: Map<String, String>, call: String, p: Int, token: String) {
        val now = System.currentTimeMillis()
        when (call) {
            "itv/get_genres" -> js(ex, categories("genres"))
            "itv/get_all_channels" -> js(ex, JSONObject().put("data", JSONArray(channels().map(::stalkerChannel))))
            "itv/get_ordered_list" -> js(ex, page(channels().filter { q["genre"] == "*" || it.getString("genre") == q["genre"] }
                .map(::stalkerChannel), p, 14))
            "itv/create_link" -> {
                val id = q["cmd"].orEmpty().substringAfterLast('/')
                if (channel(id) == null) js(ex, JSONObject().put("cmd", ""))
                else js(ex, JSONObject().put("cmd", "ffmpeg $url/stream/live/$id.ts?token=$token"))
            }
            "itv/get_short_epg" -> {
                val ch = channel(q["ch_id"]) ?: return js(ex, JSONArray())
                js(ex, JSONArray(programmes(ch, now, now + 24 * HOUR).take(q["size"]?.toIntOrNull() ?: 10).map { stalkerEpg(ch, it) }))
            }
            "epg/get_simple_data_table" -> {
                val ch = channel(q["ch_id"]) ?: return js(ex, page(emptyList(), 1, 10))
                val from = day(q["date"].orEmpty())
                js(ex, page(programmes(ch, from, from + 24 * HOUR).map { stalkerEpg(ch, it) }, p, 10))
            }
            "itv/get_epg_info" -> {
                val period = (q["period"]?.toIntOrNull() ?: 3) * HOUR
                val out = JSONObject()
                channels().forEach { ch -> out.put(ch.getString("id"), JSONArray(programmes(ch, now - 2 * HOUR, now + period).map { stalkerEpg(ch, it) })) }
                js(ex, JSONObject().put("data", out))
            }
            "tv_archive/create_link" -> js(ex, JSONObject().put("cmd", stalkerArchive(q).orEmpty()))
            "vod/get_categories" -> js(ex, categories("vod_categories"))
            "series/get_categories" -> js(ex, categories("series_categories"))
            "vod/get_ordered_list" -> js(ex, page(catalogue("films", q).map { stalkerItem(it, false) }, p, 14))
            "series/get_ordered_list" -> js(ex, seriesList(q, p))
            "vod/create_link" -> {
                val cmd = q["cmd"].orEmpty()
                val id = cmd.substringAfterLast('/').substringBefore('.')
                val known = list("films").any { it.getString("id") == id } || id.count { it == '_' } == 2
                js(ex, JSONObject().put("cmd", if (known) "ffmpeg $url/stream/vod/$id${q["series"]?.let { "_e$it" } ?: ""}.mp4?token=$token" else ""))
            }
            else -> js(ex, null)
        }
    }

    private fun seriesList(q: Map<String, String>, p: Int): JSONObject {
        val seriesId = q["movie_id"] ?: return page(catalogue("series", q).map { stalkerItem(it, true) }, p, 14)
        val series = list("series").firstOrNull { it.getString("id") == seriesId } ?: return page(emptyList(), 1, 14)
        val seasons = series.getJSONArray("seasons")
        val seasonId = q["season_id"].orEmpty()
        if (seasonId == "0" || seasonId.isEmpty()) {
            return page((1..seasons.length()).map { n ->
                JSONObject().put("id", "$seriesId:$n").put("name", "Season $n").put("series", JSONArray(listOf(n)))
                    .put("cmd", "/media/${seriesId}_$n.mpg")
            }, 1, 99)
        }
        val n = seasonId.substringAfter(':').toIntOrNull() ?: return page(emptyList(), 1, 14)
        val episodes = seasons.optInt(n - 1)
        return page((1..episodes).map { e ->
            JSONObject().put("id", "$seriesId:$n:$e").put("name", "Episode $e").put("series", JSONArray(listOf(e)))
                .put("cmd", "/media/${seriesId}_${n}_$e.mpg")
        }, 1, 99)
    }

    /** A catch-up address for a programme id ("auto /media/<channel>-<start>.mpg") or a channel and start. */
    private fun stalkerArchive(q: Map<String, String>): String? {
        val media = Regex("""/media/(\d+)-(\d+)\.mpg""").find(q["cmd"].orEmpty())
        val channelId = media?.groupValues?.get(1) ?: q["ch_id"] ?: return null
        val start = media?.groupValues?.get(2)?.toLongOrNull() ?: q["start"]?.toLongOrNull() ?: return null
        val ch = channel(channelId) ?: return null
        if (start * 1000 < System.currentTimeMillis() - ch.optInt("archive_hours") * HOUR || start * 1000 > System.currentTimeMillis()) return null
        return "auto $url/stream/archive/$channelId/$start.m3u8?utc=$start"
    }

    private fun archivePlaylist(ex: HttpExchange, path: String) {
        val parts = path.removeSuffix(".m3u8").split('/')
        val start = parts.last()
        val body = buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:600\n#EXT-X-PLAYLIST-TYPE:VOD\n")
            repeat(6) { append("#EXTINF:600.0,\n/stream/archive/${parts[parts.size - 2]}/$start/$it.ts\n") }
            append("#EXT-X-ENDLIST\n")
        }
        send(ex, 200, body, "application/vnd.apple.mpegurl")
    }

    // ---- Xtream panel --------------------------------------------------------------------

    private fun xtreamUser(q: Map<String, String>) = q["username"] == username && q["password"] == password

    private fun xtream(ex: HttpExchange, q: Map<String, String>) {
        if (!xtreamUser(q)) return send(ex, 200, JSONObject().put("user_info", JSONObject().put("auth", 0)).toString())
        val now = System.currentTimeMillis()
        val body: Any = when (q["action"]) {
            null -> JSONObject()
                .put("user_info", JSONObject().put("auth", 1).put("status", "Active").put("username", username)
                    .put("exp_date", (day(account.getString("end_date")) / 1000).toString()))
                .put("server_info", JSONObject().put("timezone", "UTC").put("url", "127.0.0.1"))
            "get_live_categories" -> JSONArray(list("genres").map { JSONObject().put("category_id", it.getString("id")).put("category_name", it.getString("title")) })
            "get_vod_categories" -> JSONArray(list("vod_categories").map { JSONObject().put("category_id", it.getString("id")).put("category_name", it.getString("title")) })
            "get_series_categories" -> JSONArray(list("series_categories").map { JSONObject().put("category_id", it.getString("id")).put("category_name", it.getString("title")) })
            "get_live_streams" -> JSONArray(channels().filter { q["category_id"] == null || it.getString("genre") == q["category_id"] }.map { ch ->
                JSONObject().put("num", ch.getInt("number")).put("name", ch.getString("name")).put("stream_id", ch.getString("id").toInt())
                    .put("stream_icon", "$url/logos/${ch.getString("id")}.png").put("epg_channel_id", "ch${ch.getString("id")}")
                    .put("category_id", ch.getString("genre")).put("tv_archive", if (ch.optInt("archive_hours") > 0) 1 else 0)
                    .put("tv_archive_duration", ch.optInt("archive_hours") / 24)
            })
            "get_vod_streams" -> JSONArray(list("films").map { f ->
                JSONObject().put("stream_id", f.getString("id").toInt()).put("name", f.getString("name")).put("stream_icon", "$url/posters/${f.getString("id")}.jpg")
                    .put("year", f.optString("year")).put("genre", f.optString("genre")).put("rating", f.optString("rating"))
                    .put("added", (day(f.getString("added")) / 1000).toString()).put("category_id", f.getString("category"))
                    .put("container_extension", "mp4").put("plot", f.optString("description"))
            })
            "get_series" -> JSONArray(list("series").map { s ->
                JSONObject().put("series_id", s.getString("id").toInt()).put("name", s.getString("name")).put("cover", "$url/posters/${s.getString("id")}.jpg")
                    .put("year", s.optString("year")).put("genre", s.optString("genre")).put("rating", s.optString("rating"))
                    .put("category_id", s.getString("category")).put("last_modified", (day(s.getString("added")) / 1000).toString())
                    .put("plot", s.optString("description"))
            })
            "get_series_info" -> {
                val s = list("series").firstOrNull { it.getString("id") == q["series_id"] } ?: JSONObject().put("seasons", JSONArray())
                val seasons = s.getJSONArray("seasons")
                val episodes = JSONObject()
                for (n in 1..seasons.length()) episodes.put("$n", JSONArray((1..seasons.getInt(n - 1)).map { e ->
                    JSONObject().put("id", "${s.optString("id")}$n${"%02d".format(e)}").put("episode_num", e).put("title", "Episode $e")
                        .put("container_extension", "mkv").put("info", JSONObject().put("plot", "Season $n, episode $e").put("duration", "00:25:00"))
                }))
                JSONObject().put("info", JSONObject().put("name", s.optString("name")))
                    .put("seasons", JSONArray((1..seasons.length()).map { JSONObject().put("season_number", it).put("name", "Season $it") }))
                    .put("episodes", episodes)
            }
            "get_short_epg", "get_simple_data_table" -> {
                val ch = channel(q["stream_id"])
                val from = if (q["action"] == "get_short_epg") now else now - 14 * 24 * HOUR
                val all = ch?.let { programmes(it, from, now + 14 * 24 * HOUR) }.orEmpty()
                val shown = if (q["action"] == "get_short_epg") all.take(q["limit"]?.toIntOrNull() ?: 4) else all
                JSONObject().put("epg_listings", JSONArray(shown.map { p ->
                    JSONObject().put("id", p.id).put("title", Base64.getEncoder().encodeToString(p.title.toByteArray()))
                        .put("description", Base64.getEncoder().encodeToString("About ${p.title}".toByteArray()))
                        .put("start_timestamp", (p.start / 1000).toString()).put("stop_timestamp", (p.stop / 1000).toString())
                        .put("has_archive", if (archived(ch!!, p)) 1 else 0)
                }))
            }
            else -> JSONArray()
        }
        send(ex, 200, body.toString())
    }

    private fun timeshift(ex: HttpExchange, path: String) {
        // /timeshift/<user>/<pass>/<minutes>/<yyyy-MM-dd:HH-mm>/<id>.(ts|m3u8)
        val parts = path.split('/')
        if (parts.getOrNull(2) != username || parts.getOrNull(3) != password) return send(ex, 403, "")
        if (path.endsWith(".m3u8")) return send(ex, 404, "")
        send(ex, 200, streamBytes(path), "video/mp2t")
    }

    // ---- playlist and guide --------------------------------------------------------------

    private fun xmltv(): String = buildString {
        val now = System.currentTimeMillis()
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n")
        channels().forEach { append("<channel id=\"ch${it.getString("id")}\"><display-name>${it.getString("name")}</display-name></channel>\n") }
        channels().forEach { ch ->
            programmes(ch, now - 24 * HOUR, now + 48 * HOUR).forEach { p ->
                append("<programme start=\"${fmt.format(Date(p.start))}\" stop=\"${fmt.format(Date(p.stop))}\" channel=\"ch${p.channel}\">")
                append("<title>${p.title}</title><desc>About ${p.title}</desc></programme>\n")
            }
        }
        append("</tv>\n")
    }

    private fun m3u(xtream: Boolean): String = buildString {
        val creds = "$username/$password"
        append("#EXTM3U url-tvg=\"$url/guide.xml\" x-tvg-url=\"$url/guide.xml\"\n")
        channels().forEach { ch ->
            val group = list("genres").first { it.getString("id") == ch.getString("genre") }.getString("title")
            append("#EXTINF:-1 tvg-id=\"ch${ch.getString("id")}\" tvg-name=\"${ch.getString("name")}\" tvg-logo=\"$url/logos/${ch.getString("id")}.png\" group-title=\"$group\"")
            if (ch.optInt("archive_hours") > 0) append(" catchup=\"default\" catchup-days=\"${ch.optInt("archive_hours") / 24}\"")
            append(",${ch.getString("name")}\n")
            append(if (xtream) "$url/live/$creds/${ch.getString("id")}.ts\n" else "$url/stream/live/${ch.getString("id")}.ts\n")
        }
        list("films").forEach { f ->
            append("#EXTINF:-1 tvg-logo=\"$url/posters/${f.getString("id")}.jpg\" group-title=\"Movies\",${f.getString("name")} (${f.optString("year")})\n")
            append("$url/movie/$creds/${f.getString("id")}.mp4\n")
        }
    }

    companion object {
        private const val HOUR = 3_600_000L
    }
}

/** Starts the stand-in on the given port (default 8080) until the process is stopped. */
fun main(args: Array<String>) {
    val server = ProviderServer(args.firstOrNull()?.toIntOrNull() ?: 8080).start()
    println("Provider stand-in at ${server.url} (MAC ${server.mac}, user ${server.username} / ${server.password})")
}
