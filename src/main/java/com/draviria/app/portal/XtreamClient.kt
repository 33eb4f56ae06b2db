/*
 * Talks to an Xtream Codes panel over HTTP and turns its JSON answers into channels, genres,
 * films, series, seasons, episodes and guide entries, and its stream paths into playable addresses
 * with the credentials written into them. Most public calls reach `connect(false)`, directly or
 * through a cached loader. It reads `user_info` and `server_info` once and sets `accountInfo`,
 * `lastStatus` and `panelZone`. The channel, film and series lists are each built once under
 * `loadLock` and kept until `connect(true)` clears them. Building the channel list also fills
 * `guideIds`, which the XMLTV guide download then relies on. The first successful timeshift probe
 * settles `archiveIsPlaylist`.
 */
package com.draviria.app.portal

import android.util.Base64
import java.io.BufferedInputStream
import java.io.InputStream
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * A line client for Xtream Codes panels, which answer JSON over HTTP from
 * `player_api.php`.
 */
class XtreamClient(initialConfig: XtreamConfig) : LineClient {

    /**
     * Every address is built from the current config when it is needed, so a new config takes
     * effect on the next call. The cached lists and learnt facts stay until `connect(true)` runs.
     */
    var config = initialConfig

    /**
     * The 25 s call limit covers the whole request, body included, so for ordinary calls it ends a
     * slow call before the 40 s read limit would. `getEpgForAll` lifts the call limit for its one
     * large download.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Serialises the three list loaders, so that racing callers build each list only once.
     * `connect(true)` also takes it to clear the caches. A coroutine `Mutex` is not reentrant, so
     * code that already holds it may call `connect(false)`, which never locks, but must not call
     * `connect(true)`.
     */
    private val loadLock = Mutex()

    /**
     * A null value means "not loaded yet". A loaded list may be empty, and an empty list is still
     * kept as the answer.
     */
    private var liveCache: List<Channel>? = null
    private var genreCache: List<Genre>? = null
    private var vodCache: List<PortalItem>? = null

    /**
     * Only `connect` sets this, and only after the account checks pass. While it is non-null,
     * `connect(false)` returns at once without asking the panel.
     */
    var accountInfo: AccountInfo? = null
        private set
    /**
     * Only `connect` changes this, and only to "Connected". A failed connect throws and leaves the
     * earlier text in place.
     */
    var lastStatus: String = "Not connected"
        private set

    /** The panel's zone, read from server_info. Timeshift start times are
     *  written in this zone, and not in the device's. */
    internal var panelZone: TimeZone = TimeZone.getTimeZone("UTC")

    /**
     * For example, username "demo" with status "Active" gives "Xtream Codes line, user demo
     * (Active)". A blank username leaves out the user part, and a missing status leaves out the
     * bracket.
     */
    override fun identity(): String {
        val who = config.username.takeIf { it.isNotBlank() }?.let { ", user $it" } ?: ""
        val state = accountInfo?.status?.let { " ($it)" } ?: ""
        return "Xtream Codes line$who$state"
    }

    /* ------------------------------------------------------------------ */
    /*  Addressing                                                          */
    /* ------------------------------------------------------------------ */

    // A trailing slash on the host is tolerated.
    private fun base(): String = config.host.trimEnd('/')

    /**
     * Form encoding: a space becomes '+' and reserved characters such as '@' or '/' become percent
     * escapes. The result is used both in query values and in path segments.
     */
    private fun encoded(value: String): String =
        URLEncoder.encode(value, "UTF-8")

    /**
     * Build a `player_api.php` address, with the credentials in the query.
     */
    private fun api(action: String?, extra: Map<String, String> = emptyMap()): String {
        // Keys in `extra` are appended as given and only their values are encoded, so keys must
        // already be safe. `mapOf` keeps insertion order. For example, action "get_short_epg" with
        // stream_id 12 and limit 4 ends in "&action=get_short_epg&stream_id=12&limit=4". With no
        // action, the bare call returns the account answer that `connect` reads.
        val builder = StringBuilder()
        builder.append(base())
        builder.append("/player_api.php?username=")
        builder.append(encoded(config.username))
        builder.append("&password=")
        builder.append(encoded(config.password))
        if (action != null) {
            builder.append("&action=")
            builder.append(encoded(action))
        }
        for ((key, value) in extra) {
            builder.append('&')
            builder.append(key)
            builder.append('=')
            builder.append(encoded(value))
        }
        return builder.toString()
    }

    /* ------------------------------------------------------------------ */
    /*  Transport                                                           */
    /* ------------------------------------------------------------------ */

    override var requestCount: Int = 0

    override var lastResolveBreakdown: String = ""

    /**
     * Runs at most two attempts, and each one adds to `requestCount`. An HTTP error status becomes
     * a `PortalException` that is thrown at once and not retried. Any other failure, such as a
     * timeout or a refused connection, is retried once after 1.2 s. After the second such failure,
     * the last exception is wrapped in a general "could not reach" message.
     */
    private suspend fun raw(url: String): String = withContext(Dispatchers.IO) {
        var failure: Exception? = null
        repeat(2) { attempt ->
            requestCount++
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", config.userAgent)
                .get()
                .build()
            try {
                http.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    // The body has already been read to a string by this point, so the status is
                    // checked afterwards. The panel's error text is not shown to the user.
                    if (!response.isSuccessful) {
                        // For example, a 403 becomes the credentials message and a 512 the "in use
                        // elsewhere" message. Any status not listed here reports its number.
                        throw PortalException(
                            when (response.code) {
                                401, 403 -> "The panel refused this username and password."
                                404 -> "The panel does not offer that."
                                509, 512 -> "This subscription is already in use elsewhere."
                                else -> "The panel answered with an error (${response.code})."
                            }
                        )
                    }
                    // This returns from the whole `withContext` block, which ends the retry loop.
                    // `use` closes the response on the way out.
                    return@withContext body
                }
            } catch (e: PortalException) {
                // Rethrown so that an HTTP refusal keeps its own message and is not counted as a
                // network failure to retry.
                throw e
            } catch (e: Exception) {
                failure = e
                // The wait happens only between the two attempts. The second failure falls
                // straight through to the throw below.
                if (attempt == 0) delay(1_200)
            }
        }
        throw PortalException(
            "Could not reach the panel. It may be unreachable, or this subscription " +
                "may already be in use on another device.",
            failure
        )
    }

    /** An empty answer, or one that is neither an array nor an object, is null.
     *  One that fails to parse is reported as a page. */
    private suspend fun json(url: String): Any? {
        // Trimming lets leading whitespace or a newline come before the bracket. Only the first
        // character picks the parser. An answer beginning with '<', such as an HTML page, or one
        // that is a bare word like "null", returns null. Only text that begins with a bracket but
        // fails to parse throws.
        val text = raw(url).trim()
        if (text.isEmpty()) return null
        return try {
            when (text.firstOrNull()) {
                '[' -> JSONArray(text)
                '{' -> JSONObject(text)
                else -> null
            }
        } catch (e: Exception) {
            throw PortalException("The panel answered with a page rather than data.", e)
        }
    }

    /**
     * If the answer is an object, its "data" array is used. Any other answer, including an error
     * object without "data", gives an empty array rather than an exception.
     */
    private suspend fun array(url: String): JSONArray = when (val parsed = json(url)) {
        is JSONArray -> parsed
        is JSONObject -> parsed.optJSONArray("data") ?: JSONArray()
        else -> JSONArray()
    }

    /**
     * If the answer is an array, this gives null.
     */
    private suspend fun obj(url: String): JSONObject? = json(url) as? JSONObject

    /* ------------------------------------------------------------------ */
    /*  Session                                                             */
    /* ------------------------------------------------------------------ */

    override suspend fun connect(force: Boolean) {
        // Without `force`, a line that has already connected is not asked again, so the many
        // internal `connect(false)` calls cost nothing after the first.
        if (!force && accountInfo != null) return

        // The credential-only address, with no action, is what returns `user_info` and
        // `server_info`.
        val root = obj(api(null)) ?: throw PortalException("The panel did not answer.")
        val user = root.optJSONObject("user_info")
            ?: throw PortalException("The panel answered, but not with an account.")

        // `opt` with `toString` makes a numeric 0 and the string "0" both match. Any other value,
        // and an absent field, passes this check.
        val auth = user.opt("auth")?.toString()
        val status = user.optStringOrNull("status")
        if (auth == "0") {
            throw PortalException("The panel refused this username and password.")
        }
        // A missing status passes, and "active" in any letter case passes. For example, "Expired"
        // throws "This subscription is Expired."
        if (status != null && !status.equals("Active", ignoreCase = true)) {
            throw PortalException("This subscription is $status.")
        }

        // This is set only after both refusals above have been ruled out, so a refused line never
        // counts as connected.
        accountInfo = AccountInfo(
            user.optStringOrNull("username"),
            endDate = readableDate(user.optStringOrNull("exp_date")),
            status = status
        )
        lastStatus = "Connected"

        // The panel's zone, used for timeshift addresses and the guide.
        val serverInfo = root.optJSONObject("server_info")
        // A blank or missing zone falls back to UTC. `TimeZone.getTimeZone` turns an id it does
        // not know into GMT rather than failing.
        val zone = serverInfo?.optStringOrNull("timezone")
        panelZone = if (zone.isNullOrBlank()) TimeZone.getTimeZone("UTC")
        else TimeZone.getTimeZone(zone)

        // The caches are cleared after the new account has been read, and under `loadLock`, so a
        // loader that is already running finishes before its result is dropped. `guideIds` is left
        // alone here because each rebuild of the channel list clears and refills it.
        if (force) {
            loadLock.withLock {
                liveCache = null
                genreCache = null
                vodCache = null
                seriesCache = null
                seriesInfoCache.clear()
                // What was learnt of the line goes too, as the config may now name another one.
                guideUrl = null
                vodFacets = null
                seriesFacets = null
                archiveIsPlaylist = null
            }
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Live                                                                */
    /* ------------------------------------------------------------------ */

    /** Category id to category name, needed to name a channel's category. */
    private suspend fun categoriesByIdForLive(): Map<String, String> {
        // A category without a name is shown under its id. A row without an id is skipped. A
        // repeated id keeps the name of its last row. Nothing here is cached, so each call asks
        // the panel again.
        val result = HashMap<String, String>()
        val rows = array(api("get_live_categories"))
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            val id = row.optStringOrNull("category_id") ?: continue
            result[id] = row.optStringOrNull("category_name") ?: id
        }
        return result
    }

    /**
     * The list is checked once without the lock as a fast path, then again inside it. A caller
     * that waited while another loaded the list then returns that list instead of loading a second
     * time. The inner `return` leaves `liveChannels` itself, because `withLock` is inline.
     */
    private suspend fun liveChannels(): List<Channel> = liveCache ?: loadLock.withLock {
        liveCache?.let { return it }
        // `connect(false)` never takes `loadLock`, so calling it while the lock is held cannot
        // deadlock.
        connect(false)

        // Cleared before the rebuild, so mappings from a previous line or an earlier list do not
        // survive.
        guideIds.clear()
        val categories = categoriesByIdForLive()
        val rows = array(api("get_live_streams"))
        val channels = ArrayList<Channel>(rows.length())

        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            // Reading through `opt` and `toString` accepts a numeric or a string id. A row without
            // an id or a name is skipped.
            val id = row.opt("stream_id")?.toString()?.takeIf { it.isNotBlank() } ?: continue
            val name = row.optStringOrNull("name") ?: continue
            val genreId = row.optStringOrNull("category_id")
            val genreName = genreId?.let { categories[it] }
            // A direct source counts only when it starts with "http". Anything else falls back to
            // the panel's own live address built from the stream id.
            val direct = row.optStringOrNull("direct_source")
                ?.takeIf { it.startsWith("http", ignoreCase = true) }

            // tv_archive_duration is the number of days the panel keeps catch-up for.
            val archiveDays = row.opt("tv_archive_duration")?.toString()?.toIntOrNull() ?: 0
            val guideId = row.optStringOrNull("epg_channel_id")
            // When two channels share a guide id, the later row wins, and guide entries for that
            // id go to that stream.
            if (guideId != null) guideIds[guideId] = id

            channels.add(
                Channel(
                    id = id,
                    name = name,
                    number = row.opt("num")?.toString() ?: (i + 1).toString(),
                    cmd = direct ?: liveAddress(id),
                    logo = row.optStringOrNull("stream_icon"),
                    genreId = genreId,
                    adult = adultLooking(genreName) || adultLooking(name),
                    archive = (row.opt("tv_archive")?.toString() ?: "0") != "0",
                    archiveDays = archiveDays
                )
            )
        }

        liveCache = channels
        channels
    }

    // Guide id to stream id, filled while the channel list is built.
    private val guideIds = HashMap<String, String>()

    /**
     * The genre list is built once and kept in `genreCache`, outside `loadLock`. It lists the
     * panel's categories in `HashMap` iteration order, which need not be the panel's order, and
     * then adds any categories used by channels but not listed.
     */
    override suspend fun getGenres(): List<Genre> = genreCache ?: run {
        val categories = categoriesByIdForLive()
        val channels = liveChannels()

        val result = ArrayList<Genre>()
        for ((id, name) in categories) {
            result.add(Genre(id, name, adult = adultLooking(name)))
        }

        // A channel whose category the panel did not list is not discarded: it
        // is filed under an honest name instead.
        val orphanGenres = channels
            .mapNotNull { it.genreId }
            .filter { it.isNotBlank() && !categories.containsKey(it) }
            .distinct()
        var n = 0
        for (id in orphanGenres) {
            // If no categories are listed and there is one unknown id, it gets "All channels". If
            // categories exist and there is one unknown id, it gets "Other channels". Three
            // unknown ids get "Other channels 1", "Other channels 2" and "Other channels 3".
            val name = if (categories.isEmpty() && orphanGenres.size == 1) {
                "All channels"
            } else if (orphanGenres.size == 1) {
                "Other channels"
            } else {
                "Other channels ${++n}"
            }
            result.add(Genre(id, name))
        }

        genreCache = result
        result
    }

    override suspend fun getAllChannels(): List<Channel> = liveChannels()

    /**
     * The genre id "*" selects every channel. Any other value must match the channel's category id
     * exactly.
     */
    override suspend fun getChannelsInGenre(genreId: String, page: Int): PagedResult<Channel> {
        val channels = liveChannels().filter {
            genreId == "*" || it.genreId == genreId
        }
        return pageOf(channels, page)
    }

    /**
     * Pages start at 1, and a page of 0 or below is read as page 1. With 130 items, page 3 starts
     * at 120 and holds 10 items, and page 4 starts at 180, past the end, so it is empty. `toList`
     * copies the slice, so the page does not stay a view of the source list.
     */
    internal fun <T> pageOf(all: List<T>, page: Int): PagedResult<T> {
        val start = (page - 1).coerceAtLeast(0) * PAGE_SIZE
        val data = when {
            start >= all.size -> emptyList()
            else -> all.subList(start, minOf(start + PAGE_SIZE, all.size)).toList()
        }
        return PagedResult(data, all.size, PAGE_SIZE, page.coerceAtLeast(1))
    }

    /**
     * Gives base/live/user/password/streamId.ts, with the user and password encoded.
     */
    private fun liveAddress(streamId: String, extension: String = "ts"): String =
        base() + "/live/" +
            encoded(config.username) + "/" + encoded(config.password) +
            "/" + streamId + "." + extension

    /**
     * A command that already holds a scheme, such as a direct source or an address built earlier,
     * is returned unchanged. Otherwise the trimmed command is taken as a stream id, and a blank
     * one throws.
     */
    override suspend fun createLiveLink(cmd: String): String =
        if (cmd.contains("://")) cmd
        else cmd.trim().takeIf { it.isNotBlank() }?.let { liveAddress(it) }
            ?: throw PortalException("That channel has no address.")

    /* ------------------------------------------------------------------ */
    /*  Timeshift                                                           */
    /* ------------------------------------------------------------------ */

    internal fun streamIdIn(url: String): String? {
        // The query is dropped, then any trailing slash, then everything up to the last path
        // segment. For example, ".../live/u/p/1234.ts?x=1" gives "1234", and ".../1234" gives
        // "1234" too.
        val last = url.substringBefore('?').trimEnd('/').substringAfterLast('/')
        // Only an all-digit stem is accepted, so a segment such as "index.m3u8" gives null.
        return last.substringBeforeLast('.', missingDelimiterValue = last)
            .takeIf { it.isNotBlank() && it.all(Char::isDigit) }
    }

    /** A panel date in seconds becomes a readable date; other text is kept as it is. */
    private fun readableDate(value: String?): String? {
        // The literal text "null" counts as missing. Text that is not a number is returned
        // unchanged. Zero and negative seconds give null. The date uses the device's zone and
        // locale, unlike `panelStamp`, which uses the panel's zone.
        val text = value?.trim().orEmpty()
        if (text.isEmpty() || text.equals("null", ignoreCase = true)) return null
        val seconds = text.toLongOrNull() ?: return text
        if (seconds <= 0L) return null
        return SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(Date(seconds * 1000L))
    }

    internal fun panelStamp(seconds: Long): String {
        // `Locale.US` keeps the digits ASCII, whatever the device language. The result reads
        // year-month-day, a colon, then hour-minute joined by a hyphen, which is the form the
        // timeshift path expects.
        val format = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
        format.timeZone = panelZone
        return format.format(Date(seconds * 1000L))
    }

    /**
     * Build the timeshift address.
     *
     * The duration is in whole minutes and the start is written in the panel's
     * own zone. Whether the panel hands back a playlist or a plain stream is
     * decided by asking, and remembered once it is a playlist.
     */
    @Throws(PortalException::class)
    override suspend fun createArchiveLink(
        cmd: String,
        channelId: String,
        startSeconds: Long,
        durationSeconds: Long,
        trace: MutableList<String>,
        knownLiveUrl: String?
    ): String {
        // Connecting first makes sure `panelZone` has been read from the panel before the start
        // time is written.
        connect(false)
        // The stream id comes first from an all-digit channel id, then from the known live
        // address, then from the command. Only when all three fail does it throw.
        val streamId = channelId.takeIf { it.isNotBlank() && it.all(Char::isDigit) }
            ?: knownLiveUrl?.let { streamIdIn(it) }
            ?: streamIdIn(cmd)
            ?: throw PortalException("That channel cannot be played back.")
        // Seconds are rounded up to whole minutes, with at least one: 61 s gives (61 + 59) / 60 =
        // 2 minutes, and 0 s gives 1 minute.
        val minutes = ((durationSeconds + 59) / 60).coerceAtLeast(1)
        val start = panelStamp(startSeconds)
        trace.add("catch-up: $minutes minutes from $start, panel time")
        val base = base() + "/timeshift/" + encoded(config.username) + "/" +
            encoded(config.password) + "/" + minutes + "/" + start + "/" + streamId

        // Only a remembered `true` skips the probe. A remembered `false` is probed again on every
        // call, so a panel can still be found to serve playlists later.
        if (archiveIsPlaylist != true) {
            // Once a panel has answered with a playlist, it is not asked again.
            // A reply that did not arrive, or a busy one, settles nothing.
            val probe = runCatching { playlistProbe("$base.m3u8") }.getOrNull()
            when {
                probe == null -> trace.add("catch-up format: could not be checked")
                // The answer counts as a playlist only when the request succeeded and the body
                // starts with the M3U header.
                probe.first && probe.second.trimStart().startsWith("#EXTM3U") ->
                    archiveIsPlaylist = true
                // Any failure other than 404 leaves the format unsettled. A 404, or a success
                // whose body is not a playlist, settles it as a plain stream.
                !probe.first && probe.third != 404 ->
                    trace.add("catch-up format: server busy, not settled")
                else -> archiveIsPlaylist = false
            }
        }
        // When nothing has been settled, the address falls back to the `.ts` stream form.
        val isPlaylist = archiveIsPlaylist == true
        trace.add("catch-up format: ${if (isPlaylist) "playlist, seekable" else "stream, minute steps"}")
        return if (isPlaylist) "$base.m3u8" else "$base.ts"
    }

    /** Unknown until a timeshift has been probed. */
    private var archiveIsPlaylist: Boolean? = null

    /**
     * Building the channel list may load it from the panel. A live address with no stream id, or
     * one that matches no channel, gives false.
     */
    override suspend fun archiveWorks(liveUrl: String): Boolean =
        streamIdIn(liveUrl)?.let { id ->
            liveChannels().firstOrNull { it.id == id }?.archive
        } == true

    /** Declared rather than probed: the panel says how many days it keeps. */
    override suspend fun archiveDepthHours(liveUrl: String): Int {
        // The depth comes from the channel's declared days, times 24: 7 days gives 168 hours. An
        // unknown channel gives 0.
        val id = streamIdIn(liveUrl) ?: return 0
        return liveChannels().firstOrNull { it.id == id }
            ?.let { it.archiveDays * 24 } ?: 0
    }

    /* ------------------------------------------------------------------ */
    /*  Electronic programme guide                                          */
    /* ------------------------------------------------------------------ */

    /** Some panels hand back base64. Not all of them, and not on every field,
     *  so a string is only treated as encoded when it cannot be anything else. */
    private fun decodeField(value: String?): String? {
        // Blank input gives null, so a missing description stays missing rather than becoming
        // empty text.
        val trimmed = value?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        // The text must use only the base64 alphabet and have a length that is a multiple of 4.
        // The decoded text must be non-blank, valid UTF-8 and hold no control character other than
        // tab and line breaks, or the original is returned, so a plain title such as "News" stays.
        if (trimmed.matches(Regex("^[A-Za-z0-9+/=\\r\\n]+\$")) && trimmed.length % 4 == 0) {
            try {
                val bytes = Base64.decode(trimmed, Base64.DEFAULT)
                val decoded = String(bytes, Charsets.UTF_8)
                if (decoded.isNotBlank() && decoded.none { it == '\uFFFD' || (it < ' ' && it !in "\t\r\n") }) {
                    return decoded
                }
            } catch (e: IllegalArgumentException) {
                // Not base64 after all. Kept as it arrived.
            }
        }
        return trimmed
    }

    /**
     * Keys are tried in order, and the first one holding a positive whole number wins, in seconds,
     * times 1000: 1000 becomes 1,000,000 ms. If no key holds such a number, the result is 0.
     */
    private fun millisOf(row: JSONObject, vararg keys: String): Long {
        for (key in keys) {
            val text = row.opt(key)?.toString()?.trim().orEmpty()
            val seconds = text.toLongOrNull()
            if (seconds != null && seconds > 0L) return seconds * 1000L
        }
        return 0L
    }

    private fun epgFrom(listings: JSONArray, channelId: String): List<EpgEntry> {
        val result = ArrayList<EpgEntry>(listings.length())
        for (i in 0 until listings.length()) {
            val row = listings.optJSONObject(i) ?: continue
            // Some panels name the end field "stop_timestamp" and others "end_timestamp", so both
            // are tried in that order.
            val start = millisOf(row, "start_timestamp")
            val end = millisOf(row, "stop_timestamp", "end_timestamp")
            // Rows without a usable start, or whose end is not after their start, are dropped, so
            // every entry has a positive length.
            if (start <= 0L || end <= start) continue

            result.add(
                EpgEntry(
                    id = row.optStringOrNull("id") ?: "$channelId-$start",
                    channelId = channelId,
                    title = decodeField(row.optStringOrNull("title")).orEmpty(),
                    description = decodeField(row.optStringOrNull("description")),
                    startMillis = start,
                    stopMillis = end,
                    hasArchive = (row.opt("has_archive")?.toString() ?: "0") != "0"
                )
            )
        }
        // Sorted by start because the rows are used as they arrive and are not assumed to be in
        // order.
        return result.sortedBy { it.startMillis }
    }

    /**
     * The size is passed to the panel as its limit and is not checked here. An answer that is not
     * an object gives an empty list.
     */
    override suspend fun getShortEpg(channelId: String, size: Int): List<EpgEntry> {
        val root = obj(
            api("get_short_epg", mapOf("stream_id" to channelId, "limit" to size.toString()))
        ) ?: return emptyList()
        return epgFrom(root.optJSONArray("epg_listings") ?: JSONArray(), channelId)
    }

    override suspend fun getEpgForDay(channelId: String, isoDate: String): List<EpgEntry> {
        val root = obj(api("get_simple_data_table", mapOf("stream_id" to channelId)))
            ?: return emptyList()
        val all = epgFrom(root.optJSONArray("epg_listings") ?: JSONArray(), channelId)

        // No zone is set on this formatter, so it uses the device's default zone. An entry belongs
        // to the day on which it starts there, so a programme that begins before midnight and runs
        // into the day is left out.
        val zone = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        return all.filter { zone.format(java.util.Date(it.startMillis)) == isoDate }
    }

    /** The address of the line's XMLTV guide, once found. */
    private var guideUrl: String? = null

    /**
     * A found address is kept until `connect(true)`. A failed search is not remembered, so the
     * next call searches again.
     */
    private suspend fun guideAddress(): String? {
        guideUrl?.let { return it }
        // Query text shared by both candidate addresses, with the credentials encoded.
        val query = "username=${encoded(config.username)}&password=${encoded(config.password)}"

        // The panel's own XMLTV endpoint is tried first.
        val direct = "${base()}/xmltv.php?$query"
        // Anything whose first 512 bytes, after whitespace, start with '<' is taken as XML,
        // whatever the status text or content type says.
        if (headLooksLikeXml(direct)) return direct.also { guideUrl = it }

        // Otherwise the playlist header may announce the guide as x-tvg-url.
        val playlist = runCatching {
            // Only the first 8 KiB are read, because the guide address, if any, is in the header
            // line at the top of the M3U playlist.
            firstBytes("${base()}/get.php?$query&type=m3u_plus&output=ts", 8 * 1024)
        }.getOrNull() ?: return null
        val at = playlist.indexOf("x-tvg-url=\"")
        if (at < 0) return null
        // 11 is the length of `x-tvg-url="`, so the slice starts just after the opening quote and
        // ends at the closing one.
        val match = playlist.substring(at + 11).substringBefore('"').trim()
        // A relative or empty value is not used, and nothing is cached in that case.
        if (!match.startsWith("http", ignoreCase = true)) return null
        return match.also { guideUrl = it }
    }

    /** Reads the first 64 bytes and returns whether the request succeeded,
     *  those bytes and the status code. */
    private suspend fun playlistProbe(url: String): Triple<Boolean, String, Int> = withContext(Dispatchers.IO) {
        // Makes a single attempt with no retry. Network errors reach the caller, which wraps the
        // call in `runCatching`.
        requestCount++
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", config.userAgent)
            .get()
            .build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@withContext Triple(false, "", response.code)
            val source = response.body?.byteStream() ?: return@withContext Triple(true, "", response.code)
            val buffer = ByteArray(64)
            var read = 0
            // A single `read` may return fewer bytes than asked, so reading goes on until 64 bytes
            // are in or the stream ends.
            while (read < buffer.size) {
                val n = source.read(buffer, read, buffer.size - read)
                if (n <= 0) break
                read += n
            }
            // Only the start of this text is compared with the M3U header, so a multi-byte
            // character cut at the end does not matter.
            Triple(true, String(buffer, 0, read, Charsets.UTF_8), response.code)
        }
    }

    // Reads at most [limit] bytes from the start of the answer; a refusal is empty.
    private suspend fun firstBytes(url: String, limit: Int): String = withContext(Dispatchers.IO) {
        // Makes a single attempt. Network errors are thrown, and an HTTP refusal gives "".
        requestCount++
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", config.userAgent)
            .get()
            .build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@withContext ""
            val source = response.body?.byteStream() ?: return@withContext ""
            // The buffer is allocated at the full limit, so the limit also bounds memory: 8 KiB
            // for the playlist header, 512 bytes for the XML check.
            val buffer = ByteArray(limit)
            var read = 0
            while (read < limit) {
                val n = source.read(buffer, read, limit - read)
                if (n <= 0) break
                read += n
            }
            String(buffer, 0, read, Charsets.UTF_8)
        }
    }

    private suspend fun headLooksLikeXml(url: String): Boolean =
        runCatching { firstBytes(url, 512).trimStart().startsWith("<") }.getOrDefault(false)

    override suspend fun getEpgForAll(periodHours: Int, backHours: Int): Map<String, List<EpgEntry>> =
        withContext(Dispatchers.IO) {
            // Called for its side effect: building the channel list fills `guideIds`.
            liveChannels()
            // A copy is taken, so a rebuild of the channel list while the guide is parsed cannot
            // change the ids in use.
            val wanted = HashMap(guideIds)
            // When no channel declared a guide id, no entry could be matched, so the guide is not
            // downloaded at all.
            if (wanted.isEmpty()) return@withContext emptyMap()

            val url = guideAddress() ?: return@withContext emptyMap()
            val now = System.currentTimeMillis()
            // With backHours 2 and periodHours 24, the window runs from now minus 7,200,000 ms to
            // now plus 86,400,000 ms. A negative back value counts as 0, and a period below 1
            // counts as 1 hour.
            val from = now - backHours.coerceAtLeast(0) * 3_600_000L
            val until = now + periodHours.coerceAtLeast(1) * 3_600_000L

            requestCount++
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", config.userAgent)
                .header("Accept-Encoding", "gzip")
                .get()
                .build()
            // The guide may arrive gzip-compressed whatever the headers say, so
            // the stream is checked for the gzip magic bytes before it is read.
            try {
                // A large guide may take longer than the client's call timeout to read, so that limit
                // is lifted for this call; the read timeout still ends a stalled download.
                http.newCall(request).apply { timeout().clearTimeout() }.execute().use { response ->
                    if (!response.isSuccessful) return@withContext emptyMap()
                    val raw = response.body?.byteStream() ?: return@withContext emptyMap()

                    val buffered = BufferedInputStream(raw, 32 * 1024)
                    // Two bytes are marked and then reset, so the parser still sees the stream
                    // from its very first byte.
                    buffered.mark(2)
                    val first = buffered.read()
                    val second = buffered.read()
                    buffered.reset()
                    // 0x1f followed by 0x8b is the gzip header, so only a compressed body is
                    // unwrapped.
                    val gzipped = first == 0x1f && second == 0x8b

                    val source = if (gzipped) GZIPInputStream(buffered, 32 * 1024)
                                 else buffered
                    return@withContext parseGuide(source, wanted, from, until)
                }
            } catch (e: Throwable) {
                // Any failure, whether in transport, decompression or parsing, gives an empty
                // guide rather than an error.
                return@withContext emptyMap()
            }
        }

    /** Parses an XMLTV guide, reading its times in the panel's zone. */
    internal fun parseGuide(
        input: InputStream,
        known: Map<String, String>,
        from: Long,
        until: Long
    ): Map<String, List<EpgEntry>> = Xmltv.parse(input, known, from, until, panelZone)

    /** Reads an XMLTV time in the panel's zone. */
    internal fun xmltvMillis(value: String): Long? = Xmltv.millisOf(value, panelZone)

    /* ------------------------------------------------------------------ */
    /*  Catalogue                                                           */
    /* ------------------------------------------------------------------ */

    private fun categoriesFrom(rows: JSONArray): List<Category> {
        // A category without a name uses its id as its name. A row without an id is skipped.
        val result = ArrayList<Category>(rows.length())
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            val id = row.optStringOrNull("category_id") ?: continue
            val name = row.optStringOrNull("category_name") ?: id
            result.add(Category(id, name, adult = adultLooking(name)))
        }
        return result
    }

    /**
     * Category lists are not cached here, so each call asks the panel again.
     */
    override suspend fun getVodCategories(): List<Category> {
        connect(false)
        return categoriesFrom(array(api("get_vod_categories")))
    }

    override suspend fun getSeriesCategories(): List<Category> {
        connect(false)
        return categoriesFrom(array(api("get_series_categories")))
    }

    /**
     * A blank or missing container extension falls back to "mp4". The result is
     * base/movie/user/password/id.ext.
     */
    private fun movieAddress(id: String, extension: String?): String =
        base() + "/movie/" +
            encoded(config.username) + "/" + encoded(config.password) + "/" +
            id + "." + (extension?.takeIf { it.isNotBlank() } ?: "mp4")

    /**
     * Has the same shape as `movieAddress`, under "/series/". It takes an episode id, not a series
     * id.
     */
    private fun episodeAddress(id: String, extension: String?): String =
        base() + "/series/" +
            encoded(config.username) + "/" + encoded(config.password) + "/" +
            id + "." + (extension?.takeIf { it.isNotBlank() } ?: "mp4")

    /**
     * Uses the same two-step cache check under `loadLock` as `liveChannels`.
     */
    private suspend fun films(): List<PortalItem> = vodCache ?: loadLock.withLock {
        vodCache?.let { return it }
        connect(false)

        val rows = array(api("get_vod_streams"))
        val result = ArrayList<PortalItem>(rows.length())
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            val id = row.opt("stream_id")?.toString()?.takeIf { it.isNotBlank() } ?: continue
            // A row without "name" falls back to "title". A row with neither is skipped.
            val name = row.optStringOrNull("name") ?: row.optStringOrNull("title") ?: continue
            val extension = row.optStringOrNull("container_extension")
            val direct = row.optStringOrNull("direct_source")
                ?.takeIf { it.startsWith("http", ignoreCase = true) }

            result.add(
                PortalItem(
                    id = id,
                    cmd = id,
                    name = name,
                    description = row.optStringOrNull("plot"),
                    poster = row.optStringOrNull("stream_icon"),
                    year = row.optStringOrNull("year") ?: row.optStringOrNull("release_date"),
                    director = row.optStringOrNull("director"),
                    actors = row.optStringOrNull("cast"),
                    genre = row.optStringOrNull("genre"),
                    duration = row.optStringOrNull("episode_run_time"),
                    rating = row.optStringOrNull("rating"),
                    streamUrl = direct ?: movieAddress(id, extension),
                    adult = adultLooking(name),
                    categoryId = row.optStringOrNull("category_id"),
                    addedAt = addedAtFrom(row.optStringOrNull("added"))
                )
            )
        }

        vodCache = result
        result
    }

    /**
     * Uses the same two-step cache check under `loadLock` as `films`, keyed by "series_id".
     */
    private suspend fun serieses(): List<PortalItem> = seriesCache ?: loadLock.withLock {
        seriesCache?.let { return it }
        connect(false)

        val rows = array(api("get_series"))
        val result = ArrayList<PortalItem>(rows.length())
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            val id = row.opt("series_id")?.toString()?.takeIf { it.isNotBlank() } ?: continue
            val name = row.optStringOrNull("name") ?: row.optStringOrNull("title") ?: continue

            result.add(
                PortalItem(
                    id = id,
                    cmd = id,
                    name = name,
                    description = row.optStringOrNull("plot"),
                    poster = row.optStringOrNull("cover"),
                    year = row.optStringOrNull("year") ?: row.optStringOrNull("releaseDate"),
                    director = row.optStringOrNull("director"),
                    actors = row.optStringOrNull("cast"),
                    genre = row.optStringOrNull("genre"),
                    duration = row.optStringOrNull("episode_run_time"),
                    rating = row.optStringOrNull("rating"),
                    streamUrl = "",
                    adult = adultLooking(name),
                    isSeries = true,
                    categoryId = row.optStringOrNull("category_id"),
                    addedAt = addedAtFrom(
                        row.optStringOrNull("last_modified") ?: row.optStringOrNull("added")
                    )
                )
            )
        }

        seriesCache = result
        result
    }

    private var seriesCache: List<PortalItem>? = null
    private var vodFacets: CatalogueFacets? = null
    private var seriesFacets: CatalogueFacets? = null

    /**
     * Facets are computed once from the whole list, not from a filtered page, and are kept until
     * `connect(true)` clears them.
     */
    override suspend fun catalogueFacets(series: Boolean): CatalogueFacets =
        if (series) {
            seriesFacets ?: facetsOf(serieses()).also { seriesFacets = it }
        } else {
            vodFacets ?: facetsOf(films()).also { vodFacets = it }
        }

    override suspend fun getVodPage(
        categoryId: String?,
        page: Int,
        search: String?,
        filter: CatalogueFilter
    ): PagedResult<PortalItem> {
        // A null or "*" category means every film. Any other value must match exactly.
        val all = films().filter {
            categoryId == null || categoryId == "*" || it.categoryId == categoryId
        }
        val facets = catalogueFacets(series = false)
        // The category slice, the search text and the filter are applied before paging, so the
        // page total counts only matching titles.
        val filtered = applyCatalogueFilter(all, search, filter, oldestDecade(facets))
        return pageOf(filtered, page)
    }

    override suspend fun getSeriesPage(
        categoryId: String?,
        page: Int,
        search: String?,
        filter: CatalogueFilter
    ): PagedResult<PortalItem> {
        // Same rule as `getVodPage`, for series.
        val all = serieses().filter {
            categoryId == null || categoryId == "*" || it.categoryId == categoryId
        }
        val facets = catalogueFacets(series = true)
        val filtered = applyCatalogueFilter(all, search, filter, oldestDecade(facets))
        return pageOf(filtered, page)
    }

    /**
     * Series info, kept per series id. One call returns every season; season
     * ids are composite, "seriesId:number".
     */
    private val seriesInfoCache = ConcurrentHashMap<String, JSONObject>()

    /**
     * Only answers that arrived are cached, so a missing answer is asked for again next time. Two
     * callers asking at once may both fetch, and the later write wins.
     */
    private suspend fun seriesInfo(seriesId: String): JSONObject? {
        seriesInfoCache[seriesId]?.let { return it }
        connect(false)
        val info = obj(api("get_series_info", mapOf("series_id" to seriesId))) ?: return null
        seriesInfoCache[seriesId] = info
        return info
    }

    override suspend fun getSeasons(seriesId: String, categoryId: String?): List<PortalItem> {
        val info = seriesInfo(seriesId) ?: return emptyList()
        val episodes = info.optJSONObject("episodes")
        // Seasons are taken from the keys of "episodes" that parse as whole numbers, sorted by
        // number, so "10" comes after "2".
        val numbered = episodes?.keys()?.asSequence()
            ?.mapNotNull { it.toIntOrNull() }
            ?.sorted()
            ?.toList()
            .orEmpty()

        // A season the panel announced but built no episodes for is not offered.
        val announced = info.optJSONArray("seasons")
        val byNumber = HashMap<Int, JSONObject>()
        // The announced list only adds names, overviews and covers, looked up by season number. It
        // never adds a season of its own.
        if (announced != null) {
            for (i in 0 until announced.length()) {
                val season = announced.optJSONObject(i) ?: continue
                val number = season.opt("season_number")?.toString()?.toIntOrNull() ?: continue
                byNumber[number] = season
            }
        }

        val seriesPoster = info.optJSONObject("info")?.optStringOrNull("cover")
        // The id is "seriesId:number", for example "42:3". The command keeps the series id, which
        // `getEpisodes` needs.
        return numbered.map { number ->
            val season = byNumber[number]
            PortalItem(
                id = "$seriesId:$number",
                cmd = seriesId,
                name = season?.optStringOrNull("name") ?: "Season $number",
                description = season?.optStringOrNull("overview"),
                poster = season?.optStringOrNull("cover") ?: seriesPoster,
                streamUrl = "",
                isSeries = true,
                seriesNumbers = listOf(number),
                categoryId = categoryId
            )
        }
    }

    override suspend fun getEpisodes(
        seriesId: String,
        season: PortalItem,
        categoryId: String?
    ): List<PortalItem> {
        // The season number comes from its numbers list first, then from the id suffix, so "42:3"
        // gives 3. A season with neither gives no episodes.
        val seasonNumber = season.seriesNumbers.firstOrNull()
            ?: season.id.substringAfterLast(':').toIntOrNull()
            ?: return emptyList()

        val info = seriesInfo(seriesId) ?: return emptyList()
        val episodes = info.optJSONObject("episodes") ?: return emptyList()
        // Episodes are grouped under the season number written as text.
        val rows = episodes.optJSONArray(seasonNumber.toString()) ?: return emptyList()

        val result = ArrayList<PortalItem>(rows.length())
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            // A row without an id is skipped. That id is what goes into the episode's stream
            // address.
            val id = row.opt("id")?.toString()?.takeIf { it.isNotBlank() } ?: continue
            val details = row.optJSONObject("info")
            // Without "episode_num", the row position plus one is used, and skipped rows still
            // count.
            val number = row.opt("episode_num")?.toString()?.toIntOrNull() ?: (i + 1)
            val direct = row.optStringOrNull("direct_source")
                ?.takeIf { it.startsWith("http", ignoreCase = true) }

            result.add(
                PortalItem(
                    id = id,
                    cmd = id,
                    name = row.optStringOrNull("title") ?: "Episode $number",
                    description = details?.optStringOrNull("plot"),
                    poster = details?.optStringOrNull("movie_image")
                        ?: details?.optStringOrNull("cover_big"),
                    duration = details?.optStringOrNull("duration"),
                    rating = details?.optStringOrNull("rating"),
                    streamUrl = direct ?: episodeAddress(id, row.optStringOrNull("container_extension")),
                    seriesNumbers = listOf(number),
                    categoryId = categoryId
                )
            )
        }
        // Every episode here gets exactly one number, so the sort is by episode number, not by the
        // order the panel sent.
        return result.sortedBy { it.seriesNumbers.firstOrNull() }
    }

    @Throws(PortalException::class)
    override suspend fun createVodLink(
        cmd: String,
        episodeNumber: Int?,
        lookupIds: List<String>,
        categoryId: String?
    ): String {
        // A full address, such as one from a direct source, is passed through unchanged.
        if (cmd.contains("://")) return cmd
        // A blank command falls back to the first lookup id. If that is also missing, the id is
        // blank and the call throws.
        val id = cmd.trim().ifBlank { lookupIds.firstOrNull().orEmpty() }
        if (id.isBlank()) throw PortalException("That title has no address.")
        // Only whether an episode number is given matters: cmd "555" with episode 2 gives
        // base/series/user/password/555.mp4. No extension is known here, so "mp4" is always used.
        return if (episodeNumber != null) episodeAddress(id, null) else movieAddress(id, null)
    }

    /* ------------------------------------------------------------------ */
    /*  Presentation                                                        */
    /* ------------------------------------------------------------------ */

    override fun imageHeaders(): Map<String, String> = emptyMap()
    /**
     * The host of the configured base. A base that does not parse as an HTTP address gives null.
     */
    override fun mediaHost(): String? = runCatching { base().toHttpUrlOrNull()?.host }.getOrNull()

    /**
     * Only absolute http or https logos are returned. A relative path or any other value gives
     * null.
     */
    override fun logoUrl(logo: String?): String? {
        val trimmed = logo?.trim() ?: return null
        return if (trimmed.startsWith("http://", true) || trimmed.startsWith("https://", true)) {
            trimmed
        } else {
            null
        }
    }

    companion object {
        /**
         * The number of items on one page, for both channels and catalogue.
         */
        private const val PAGE_SIZE = 60

        private fun adultLooking(title: String?): Boolean = PortalClient.looksAdult(title, false)
    }
}
