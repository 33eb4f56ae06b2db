/*
 * Serves one M3U playlist through the LineClient interface. It loads the playlist once from the
 * network with OkHttp, or from a device file through LocalSource, capped at 10 MiB, then parses it
 * with M3uParser and sorts the entries into live channels, films and series with their episodes.
 * Every catalogue method calls connect(false) first, so the first such call triggers the load and
 * later calls read the lists that rebuild left behind. Paging, category lists, search filters and
 * seasons are all worked out locally from those lists. Catch-up addresses come from each entry's
 * playlist fields, and the XMLTV guide is downloaded whole, keyed through tvg-ids, and cached for
 * up to an hour.
 */
package com.draviria.app.portal

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * True when [address] names a file on this device rather than one on the network.
 */
fun isLocalPlaylist(address: String): Boolean {
    val value = address.trim()
    return value.startsWith("content://", ignoreCase = true) ||
        value.startsWith("file://", ignoreCase = true) ||
        value.startsWith("/")
}

/**
 * A [LineClient] over an M3U playlist, loaded whole from an address or from a file on the device.
 */
class PlaylistClient(initialConfig: PlaylistConfig, private val local: LocalSource? = null) :
    LineClient {

    /**
     * Replacing config does not clear loaded, so a new address takes effect only after
     * connect(true).
     */
    var config: PlaylistConfig = initialConfig
    override var lastResolveBreakdown: String = ""

    /** The XMLTV guide address the playlist declares in its header. */
    private var declaredGuideUrl: String? = null

    /**
     * One client serves both the playlist and the guide. The call timeout caps a whole request at
     * 90 seconds, while the read timeout applies to each wait for data.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(90, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Changed only after a successful load, so a failed load leaves the earlier text in place.
     */
    var lastStatus: String = "Not loaded"
        private set

    /**
     * Counts whatever is loaded without calling connect, so it reports 0 entries before the first
     * load.
     */
    override fun identity(): String =
        if (isLocalPlaylist(config.url)) "M3U file on this device, %d entries".format(entries.size)
        else "M3U playlist, %d entries".format(entries.size)

    /**
     * Holds back concurrent first callers so the playlist is downloaded once rather than once per
     * caller.
     */
    private val loadLock = Mutex()
    /**
     * Increased for each playlist download, each device file read and each guide fetch.
     */
    override var requestCount: Int = 0

    /**
     * Set only after a successful parse; a thrown error leaves it false, so the next call tries
     * the load again.
     */
    private var loaded = false
    private var entries: List<PlaylistEntry> = emptyList()
    private var channels: List<Channel> = emptyList()
    private var films: List<PortalItem> = emptyList()
    private var seriesList: List<PortalItem> = emptyList()
    private var episodesBySeries: Map<String, List<PortalItem>> = emptyMap()
    /**
     * Built with associateBy, so when an address repeats, the last entry with it wins.
     */
    private var byUrl: Map<String, PlaylistEntry> = emptyMap()

    /** tvg-id to the channel identity, for matching guide entries to channels. */
    private var guideIds: Map<String, String> = emptyMap()
    /**
     * Kept from the last non-empty guide parse, together with the time and window it covered.
     */
    private var guideCache: Map<String, List<EpgEntry>> = emptyMap()
    private var guideFetchedAt: Long = 0L
    private var guideHours: Int = 0

    /** Loads and parses the playlist once; [force] reads it again. */
    override suspend fun connect(force: Boolean) {
        // A quick exit without taking the lock once the playlist is in memory.
        if (loaded && !force) return
        loadLock.withLock {
            // Checked again under the lock, so callers that queued behind a load return without
            // reading the playlist a second time.
            if (loaded && !force) return
            // Any fetch or read failure arrives here as a PortalException and leaves the old lists
            // untouched.
            val text = download(config.url, MAX_PLAYLIST_BYTES)
            if (text.isBlank()) {
                throw PortalException(
                    if (isLocalPlaylist(config.url)) "That playlist file is empty."
                    else "The playlist address returned nothing."
                )
            }
            // The test ignores case and looks anywhere in the text, so one #EXTINF anywhere is
            // enough to go on.
            if (!text.contains("#EXTINF", ignoreCase = true)) {
                // Without an #EXTINF line the text is not an M3U playlist.
                throw PortalException(
                    if (isLocalPlaylist(config.url))
                        "That file is not a playlist. An M3U holds a line beginning with #EXTINF for every channel; check that this is the file your provider gave you and not, say, its web page."
                    else
                        "That address did not return a playlist. Check that it is the M3U link your provider gave you, and that it has not expired."
                )
            }
            // The guide address declared in the playlist header, used when no other is configured.
            declaredGuideUrl = M3uParser.guideUrlIn(text)
            // rebuild replaces every catalogue at once, and only afterwards is the load marked
            // done.
            rebuild(M3uParser.parse(text))
            loaded = true
            lastStatus = "Loaded %d entries".format(entries.size)
        }
    }

    /** Sort every parsed entry into the four catalogues the rest of the app already understands. */
    private fun rebuild(parsed: List<PlaylistEntry>) {
        // Keeps every parsed entry, whatever its kind, for the catch-up lookups in entryFor.
        entries = parsed
        byUrl = parsed.associateBy { it.url }

        val liveChannels = ArrayList<Channel>()
        val vod = ArrayList<PortalItem>()
        val episodes = LinkedHashMap<String, MutableList<PortalItem>>()
        val guide = HashMap<String, String>()

        // Each entry lands in exactly one list, chosen by M3uParser.kindOf.
        for (entry in parsed) when (M3uParser.kindOf(entry)) {
            PlaylistKind.LIVE -> {
                // Channels that share a tvg-id end up with the same identity.
                val id = identityOf(entry)
                // The key is the tvg-id as written, while the identity uses the trimmed form.
                entry.tvgId?.takeIf { it.isNotBlank() }?.let { guide[it] = id }
                // The channel number is its position among live entries, so the third live entry
                // becomes "3". The channel counts as adult when either its group or its name looks
                // adult.
                liveChannels.add(
                    Channel(
                        id,
                        entry.name.ifBlank { entry.tvgName ?: "" },
                        (liveChannels.size + 1).toString(),
                        entry.url,
                        entry.logo,
                        entry.group,
                        PortalClient.looksAdult(entry.group, false) || PortalClient.looksAdult(entry.name, false),
                        // A channel has catch-up when the playlist gives catch-up days or a catch-up mode.
                        entry.catchupDays > 0 || !entry.catchup.isNullOrBlank(),
                        entry.catchupDays,
                    )
                )
            }
            // Films and episodes use the identity both as id and as cmd, so the id is a tvg-id or
            // an address.
            PlaylistKind.MOVIE -> vod.add(
                PortalItem(
                    id = identityOf(entry),
                    cmd = identityOf(entry),
                    name = entry.name,
                    poster = entry.logo,
                    year = yearIn(entry.name),
                    streamUrl = entry.url,
                    adult = PortalClient.looksAdult(entry.group, false) || PortalClient.looksAdult(entry.name, false),
                    categoryId = entry.group,
                )
            )
            // Episode-kind entries are grouped under the lower-cased series name, so "Show Season
            // 1 Episode 2" and "SHOW Season 1 Episode 3" share the key "show".
            PlaylistKind.EPISODE -> {
                val parsedEpisode = M3uParser.episodeIn(entry.name)
                // When the name cannot be read as an episode, the whole name becomes the series
                // key, and the entry is filed as season 1, episode 1.
                val series = parsedEpisode?.series ?: entry.name
                episodes.getOrPut(series.lowercase()) { ArrayList() }.add(
                    PortalItem(
                        id = identityOf(entry),
                        cmd = identityOf(entry),
                        name = entry.name,
                        poster = entry.logo,
                        streamUrl = entry.url,
                        adult = PortalClient.looksAdult(entry.group, false),
                        categoryId = entry.group,
                        // Season, then episode.
                        seriesNumbers = listOf(parsedEpisode?.season ?: 1, parsedEpisode?.episode ?: 1),
                    )
                )
            }
        }

        // The catalogues are swapped only after the loop, so a reader sees either the old lists or
        // the new ones.
        channels = liveChannels
        films = vod
        guideIds = guide
        episodesBySeries = episodes

        // One show per lower-cased series name, filed under the group its first episode carried.
        // The poster is the first episode poster found.
        seriesList = episodes.map { (key, list) ->
            val first = list.first()
            // The id "series:" plus the lower-cased key is what getSeasons and getEpisodes strip
            // back to find the episodes. The show counts as adult when any one of its episodes
            // does.
            PortalItem(
                id = "series:$key",
                cmd = "series:$key",
                name = M3uParser.episodeIn(first.name)?.series ?: first.name,
                poster = list.firstNotNullOfOrNull { it.poster },
                streamUrl = "",
                adult = list.any { it.adult },
                categoryId = first.categoryId,
                isSeries = true,
            )
        }
    }

    /** The trimmed tvg-id when there is one, else the entry's address. */
    private fun identityOf(entry: PlaylistEntry): String =
        entry.tvgId?.trim()?.takeIf { it.isNotEmpty() } ?: entry.url

    /**
     * Only a parenthesised year starting 19 or 20 counts: "Film (1999)" gives "1999", while "Film
     * 1999" gives null. The first such year wins.
     */
    private fun yearIn(name: String): String? =
        """\((19|20)\d{2}\)""".toRegex().find(name)?.value?.trim('(', ')')

    /** Fetch the playlist from a file on the device or from an address, reading at most [maxBytes]. */
    private suspend fun download(url: String, maxBytes: Int): String = withContext(Dispatchers.IO) {
        // Device files skip HTTP entirely but are still read on the IO dispatcher.
        if (isLocalPlaylist(url)) return@withContext readFile(url, maxBytes)
        requestCount++
        val request = Request.Builder().url(url)
            .header("User-Agent", config.userAgent)
            .get().build()
        // A PortalException is passed on unchanged so its message reaches the user. Any other
        // failure of the call is wrapped in one general message.
        try {
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw PortalException(
                        when (response.code) {
                            // Both refusal codes get the same message.
                            401, 403 -> "The provider refused this playlist address."
                            404 -> "That playlist address no longer exists."
                            else -> "The playlist address answered with an error (${response.code})."
                        }
                    )
                }
                // A response with no body yields empty text, which connect then reports as an
                // address that returned nothing.
                val stream = response.body?.byteStream() ?: return@use ""
                // Reading stops quietly at maxBytes, so anything past the limit is lost without an
                // error.
                readLimited(stream, maxBytes)
            }
        } catch (e: PortalException) {
            throw e
        } catch (e: Exception) {
            throw PortalException("Could not fetch the playlist.", e)
        }
    }

    /** Read a playlist file on the device through [local]. */
    internal fun readFile(address: String, maxBytes: Int): String {
        // Without a LocalSource, device addresses cannot be opened at all.
        val source = local ?: throw PortalException("This screen cannot open a file on the device.")
        requestCount++
        return try {
            // use closes the file stream even when reading throws.
            source.open(address).use { readLimited(it, maxBytes) }
        } catch (e: PortalException) {
            throw e
        } catch (e: Exception) {
            throw PortalException(
                "That playlist file could not be read. It may have been moved, renamed or deleted, " +
                    "or be on a drive that is no longer plugged in — choose the file again.",
                e
            )
        }
    }

    /**
     * Reads at most maxBytes in chunks of 64 KiB. With a limit of 100000, the first read asks for
     * 65536 bytes and the second for 34464.
     */
    @Throws(IOException::class)
    internal fun readLimited(stream: InputStream, maxBytes: Int): String {
        val buffer = ByteArrayOutputStream(65536)
        val chunk = ByteArray(65536)
        var total = 0
        while (total < maxBytes) {
            // Each read asks for no more than what is left, so the total never passes maxBytes.
            val read = stream.read(chunk, 0, minOf(chunk.size, maxBytes - total))
            // End of stream, or a read that returns nothing, ends the loop.
            if (read <= 0) break
            buffer.write(chunk, 0, read)
            total += read
        }
        // The bytes are decoded only after all are gathered, so characters split across chunks
        // decode intact. A multi-byte character cut at the limit decodes as a replacement
        // character.
        return buffer.toString("UTF-8")
    }

    // ---- Live ---------------------------------------------------------------------

    override suspend fun getGenres(): List<Genre> {
        connect(false)
        // Genres are the distinct non-blank channel groups in first-seen order, and each group
        // text serves as both id and title.
        return channels.map { it.genreId }.filter { !it.isNullOrBlank() }.toCollection(LinkedHashSet())
            .map { Genre(it!!, it, PortalClient.looksAdult(it, false)) }
    }

    override suspend fun getAllChannels(): List<Channel> {
        connect(false)
        return channels
    }

    /**
     * The genre id "*" selects every channel.
     */
    override suspend fun getChannelsInGenre(genreId: String, page: Int): PagedResult<Channel> {
        connect(false)
        val matched = channels.filter { genreId == "*" || it.genreId == genreId }
        return pageOf(matched, page)
    }

    /**
     * Pages count from 1, and page 0 or below is read as page 1. With 130 items, page 2 covers
     * items 60 to 119 and has more; page 3 covers items 120 to 129 and does not.
     */
    private fun <T> pageOf(all: List<T>, page: Int): PagedResult<T> {
        val start = (page - 1).coerceAtLeast(0) * PAGE_SIZE
        val slice = if (start >= all.size) emptyList()
        else all.subList(start, minOf(start + PAGE_SIZE, all.size)).toList()
        return PagedResult(slice, all.size, PAGE_SIZE, page.coerceAtLeast(1))
    }

    /** A playlist channel's link is its own address. */
    override suspend fun createLiveLink(cmd: String): String {
        // The cmd is a channel's address, so anything without "://" cannot be played.
        if ("://" !in cmd) throw PortalException("That channel has no address in the playlist.")
        return cmd
    }

    // ---- Catch-up -----------------------------------------------------------------

    private fun entryFor(vararg candidates: String?): PlaylistEntry? =
        candidates.firstNotNullOfOrNull { candidate ->
            val key = candidate?.trim().orEmpty()
            // Blank candidates are skipped. Each key is tried first as an exact address and then
            // against the first entry with that tvg-id, and the first candidate that resolves
            // wins.
            if (key.isEmpty()) null
            else byUrl[key] ?: entries.firstOrNull { it.tvgId == key }
        }

    /** The rewind address for a channel, built by [M3uParser.catchupAddress] from its playlist entry. */
    @Throws(PortalException::class)
    override suspend fun createArchiveLink(
        cmd: String,
        channelId: String,
        startSeconds: Long,
        durationSeconds: Long,
        trace: MutableList<String>,
        knownLiveUrl: String?,
    ): String {
        // Looks the entry up by knownLiveUrl first, then by cmd, then by channelId.
        connect(false)
        val entry = entryFor(knownLiveUrl, cmd, channelId)
            ?: throw PortalException("That channel cannot be played back.")
        // Rounds up to whole minutes: 61 seconds report as 2 minutes, and 3600 seconds as 60.
        val minutes = (durationSeconds + 59) / 60
        val reported = "catch-up: %d minutes, %s".format(
            minutes,
            if (!entry.catchupSource.isNullOrBlank()) "the playlist's own template"
            else "provider's default form"
        )
        trace.add(reported)

        // catchupAddress gives null only when the entry has no address.
        return M3uParser.catchupAddress(entry, startSeconds, durationSeconds)
            ?: throw PortalException("That channel cannot be played back.")
    }

    override suspend fun archiveWorks(liveUrl: String): Boolean {
        connect(false)
        val entry = entryFor(liveUrl) ?: return false
        // The same rule rebuild uses for a channel's catch-up flag: positive days or a non-blank
        // catch-up mode.
        return entry.catchupDays > 0 || !entry.catchup.isNullOrBlank()
    }

    override suspend fun archiveDepthHours(liveUrl: String): Int {
        connect(false)
        // Days become hours, so 7 days give 168; an unknown channel gives 0.
        return entryFor(liveUrl)?.let { it.catchupDays * 24 } ?: 0
    }

    // ---- Programme guide -----------------------------------------------------------

    /** One bulk pull for the live guide. XMLTV's own channel id is the playlist's tvg-id. */
    private suspend fun guide(hours: Int, backwardsHours: Int = 2): Map<String, List<EpgEntry>> {
        // The cache is reused when it is non-empty, less than an hour old, and at least as wide
        // both ways as the request. After a 192-hour fetch, a 12-hour ask is served from it; after
        // a 12-hour fetch, a 24-hour ask downloads again.
        val now = System.currentTimeMillis()
        if (guideCache.isNotEmpty() && hours <= guideHours && backwardsHours <= guideBackHours
            && now - guideFetchedAt < 3_600_000L
        ) return guideCache

        connect(false)
        // A configured guide address wins over the one the playlist header declares.
        val url = config.guideUrl?.takeIf { it.isNotBlank() } ?: declaredGuideUrl
        // With no address, or no live channel carrying a tvg-id, no request is made and the result
        // is empty.
        if (url.isNullOrBlank() || guideIds.isEmpty()) return emptyMap()

        val parsed = withContext(Dispatchers.IO) {
            requestCount++
            val request = Request.Builder().url(url)
                .header("User-Agent", config.userAgent)
                .header("Accept-Encoding", "gzip")
                .get().build()
            // A guide that cannot be fetched or parsed counts as empty.
            runCatching {
                // Any failure inside turns into an empty map. Empty results are not cached, so the
                // next call tries again.
                http.newCall(request).execute().use { response ->
                    val body = response.body
                    if (!response.isSuccessful || body == null) return@use emptyMap<String, List<EpgEntry>>()
                    // Buffering lets mark and reset rewind past the two sniffed bytes.
                    val stream = BufferedInputStream(body.byteStream(), 32768)
                    // With gzip asked for explicitly the body arrives still compressed, so sniff the
                    // two gzip magic bytes.
                    stream.mark(2)
                    // 0x1f followed by 0x8b is the gzip header. A stream shorter than two bytes
                    // reads -1 and is passed through unchanged.
                    val first = stream.read()
                    val second = stream.read()
                    stream.reset()
                    val decompressed =
                        if (first == 0x1f && second == 0x8b) GZIPInputStream(stream, 32768) else stream
                    // The window runs from backwardsHours before now to hours after now, with at
                    // least one hour ahead. A 12-hour ask with 2 hours back covers 14 hours.
                    Xmltv.parse(
                        decompressed,
                        guideIds,
                        from = now - backwardsHours.coerceAtLeast(0) * 3_600_000L,
                        until = now + hours.coerceAtLeast(1) * 3_600_000L,
                        fallbackZone = TimeZone.getDefault(),
                    )
                }
            }.getOrDefault(emptyMap())
        }
        // Only a non-empty parse replaces the cache and records its window.
        if (parsed.isNotEmpty()) {
            guideCache = parsed
            guideFetchedAt = now
            guideHours = hours
            guideBackHours = backwardsHours
        }
        return parsed
    }

    /**
     * Set with guideHours after each non-empty parse and compared with the backwards span asked
     * for.
     */
    private var guideBackHours = -1

    // The whole guide comes from one downloaded file, so any period asked for is served from it.
    override suspend fun getEpgForAll(periodHours: Int, backHours: Int): Map<String, List<EpgEntry>> =
        guide(periodHours, backHours)

    override suspend fun getShortEpg(channelId: String, size: Int): List<EpgEntry> {
        val now = System.currentTimeMillis()
        // The map is looked up by channel id. Programmes that have already ended are dropped, and
        // at least one programme is asked for.
        val programmes = guide(hours = 12)[channelId].orEmpty()
        return programmes.filter { it.stopMillis >= now }.take(size.coerceAtLeast(1))
    }

    override suspend fun getEpgForDay(channelId: String, isoDate: String): List<EpgEntry> {
        // Day boundaries follow the device's time zone; the date pattern itself is fixed.
        val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Asks for eight days ahead and the default two hours back, so days before today return at
        // most the last two hours.
        val programmes = guide(hours = 24 * 8)[channelId].orEmpty()
        // Each programme is matched by its start date in the device zone, so one that starts late
        // the day before belongs to that earlier day.
        return programmes.filter { dayFormat.format(Date(it.startMillis)) == isoDate }
    }

    // ---- VOD and series ------------------------------------------------------------

    private fun categoriesOf(items: List<PortalItem>) =
        items.map { it.categoryId }.filter { !it.isNullOrBlank() }
            .toCollection(LinkedHashSet()).map { Category(it!!, it, PortalClient.looksAdult(it, false)) }

    override suspend fun getVodCategories(): List<Category> {
        connect(false)
        return categoriesOf(films)
    }

    override suspend fun getSeriesCategories(): List<Category> {
        connect(false)
        return categoriesOf(seriesList)
    }

    /** Facets of the series or of the films. */
    override suspend fun catalogueFacets(series: Boolean): CatalogueFacets {
        connect(false)
        // facetsOf sees the whole list, not one category.
        return facetsOf((if (series) seriesList else films))
    }

    /** Filtered and paged locally; there is no server-side search to ask. */
    override suspend fun getVodPage(
        categoryId: String?, page: Int, search: String?, filter: CatalogueFilter,
    ): PagedResult<PortalItem> {
        connect(false)
        val base = films.filter { categoryId == null || categoryId == "*" || it.categoryId == categoryId }
        // The oldest decade is taken from every film, not only from those in the chosen category.
        val oldest = oldestDecade(facetsOf(films))
        return pageOf(applyCatalogueFilter(base, search, filter, oldestDecade = oldest), page)
    }

    override suspend fun getSeriesPage(
        categoryId: String?, page: Int, search: String?, filter: CatalogueFilter,
    ): PagedResult<PortalItem> {
        connect(false)
        val base = seriesList.filter { categoryId == null || categoryId == "*" || it.categoryId == categoryId }
        // As for films, the oldest decade comes from the whole series list.
        val oldest = oldestDecade(facetsOf(seriesList))
        return pageOf(applyCatalogueFilter(base, search, filter, oldestDecade = oldest), page)
    }

    /** Seasons come from the season numbers parsed out of the episode names. */
    override suspend fun getSeasons(seriesId: String, categoryId: String?): List<PortalItem> {
        connect(false)
        // Stripping the prefix leaves the lower-cased key that rebuild used.
        val series = seriesId.removePrefix("series:")
        val list = episodesBySeries[series] ?: return emptyList()
        // Seasons are the distinct season numbers, sorted ascending. Each gets an id such as
        // "series:show#2", which getEpisodes can read back.
        return list.mapNotNull { it.seriesNumbers.firstOrNull() }
            .distinct().sorted()
            .map { n ->
                PortalItem(
                    id = "$seriesId#$n", cmd = seriesId, name = "Season $n",
                    poster = list.firstNotNullOfOrNull { it.poster },
                    streamUrl = "", adult = false,
                    seriesNumbers = listOf(n), isSeries = true, categoryId = categoryId,
                )
            }
    }

    override suspend fun getEpisodes(seriesId: String, season: PortalItem, categoryId: String?): List<PortalItem> {
        connect(false)
        // Anything after '#' is dropped, so a season id works here as well as a series id.
        val series = seriesId.removePrefix("series:").substringBefore('#')
        // The season number comes from the item's numbers, then from the text after the last '#',
        // and failing both is 1.
        val n = season.seriesNumbers.firstOrNull() ?: season.id.substringAfterLast('#').toIntOrNull() ?: 1
        val list = episodesBySeries[series].orEmpty()
        // Episodes without a number sort first, as 0, but are shown as episode 1.
        return list
            .filter { (it.seriesNumbers.firstOrNull() ?: 1) == n }
            .sortedBy { it.seriesNumbers.getOrNull(1) ?: 0 }
            // Each episode keeps only its episode number.
            .map { it.copy(seriesNumbers = listOf(it.seriesNumbers.getOrNull(1) ?: 1)) }
    }

    /** The entry's address is already the playable link. */
    @Throws(PortalException::class)
    override suspend fun createVodLink(
        cmd: String,
        episodeNumber: Int?,
        lookupIds: List<String>,
        categoryId: String?,
    ): String {
        // As with channels, the cmd is the address itself.
        if ("://" !in cmd) throw PortalException("That title has no address in the playlist.")
        return cmd
    }

    // ---- Plumbing ------------------------------------------------------------------

    override fun imageHeaders(): Map<String, String> = emptyMap()

    /**
     * The host of the playlist address; device files and unparseable addresses give null.
     */
    override fun mediaHost(): String? =
        runCatching { config.url.toHttpUrlOrNull()?.host }.getOrNull()

    override fun logoUrl(logo: String?): String? {
        val value = logo?.trim() ?: return null
        // Only http and https logos are returned, trimmed; anything else gives null.
        return value.takeIf { it.startsWith("http://", true) || it.startsWith("https://", true) }
    }

    companion object {
        /**
         * Items per page for every paged result this client returns.
         */
        private const val PAGE_SIZE = 60
        /**
         * 10 MiB, which is 10485760 bytes, applied to playlist downloads and device files alike,
         * but not to the guide.
         */
        private const val MAX_PLAYLIST_BYTES = 10 * 1024 * 1024
    }
}
