package com.draviria.app.data

import android.content.Context
import android.net.Uri
import com.draviria.app.portal.CatalogueFacets
import com.draviria.app.portal.CatalogueFilter
import com.draviria.app.portal.Category
import com.draviria.app.portal.Channel
import com.draviria.app.portal.EpgEntry
import com.draviria.app.portal.Genre
import com.draviria.app.portal.LineClient
import com.draviria.app.portal.LocalSource
import com.draviria.app.portal.PagedResult
import com.draviria.app.portal.PlaylistClient
import com.draviria.app.portal.PortalClient
import com.draviria.app.portal.PortalException
import com.draviria.app.portal.PortalItem
import com.draviria.app.portal.XtreamClient
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The app's one data layer: the saved lines and the active one, the client that talks to it, the
 * caches of channels, genres and guide, favourites, resume points and the parental lock.
 */
class Repository private constructor(context: Context) {
    private val app = context.applicationContext
    val db: Database = Database.get(app)
    val prefs: Prefs = Prefs.get(app)

    private val _servers = MutableStateFlow(db.listServers())
    val servers: StateFlow<List<ServerEntry>> = _servers
    private val _activeServer = MutableStateFlow(db.getServer(prefs.activeServerId) ?: _servers.value.firstOrNull())
    val activeServer: StateFlow<ServerEntry?> = _activeServer
    val activeServerId: Long get() = _activeServer.value?.id ?: 0L

    private val _adultUnlocked = MutableStateFlow(prefs.rememberAdultUnlock && prefs.adultUnlocked)
    val adultUnlocked: StateFlow<Boolean> = _adultUnlocked

    /** Counts the refreshes that wrote new channels, so screens reload when it moves. */
    val channelsRefreshed = MutableStateFlow(0)

    /** Short guides fetched this session, per channel id of the active line. */
    val shortEpgCache = HashMap<String, List<EpgEntry>>()
    private val guide = HashMap<String, List<EpgEntry>>()
    private var channelCache: List<Channel>? = null
    private val clients = HashMap<Long, LineClient>()

    private val guideDir: File get() = File(app.filesDir, "guide")

    /** Opens playlists picked on the device (content:// and file://) or given as a path. */
    val localSource: LocalSource = object : LocalSource {
        override fun open(address: String): InputStream {
            val trimmed = address.trim()
            if (trimmed.startsWith("/")) return File(trimmed).inputStream()
            return app.contentResolver.openInputStream(Uri.parse(trimmed)) ?: throw FileNotFoundException(trimmed)
        }
    }

    // ---- Lines ---------------------------------------------------------------------------

    private fun clientFor(server: ServerEntry): LineClient = when (server.type) {
        LineType.STALKER -> PortalClient(server.toPortalConfig()).also { it.endpointHint = prefs.endpointHint(server.id) }
        LineType.XTREAM -> XtreamClient(server.toXtreamConfig())
        LineType.PLAYLIST -> PlaylistClient(server.toPlaylistConfig(), localSource)
    }

    private fun clientOf(server: ServerEntry): LineClient = synchronized(clients) { clients.getOrPut(server.id) { clientFor(server) } }

    fun activeClient(): LineClient = clientOf(_activeServer.value ?: throw PortalException("No server selected"))

    /** Saves a line (new or edited) and returns its id; the first line saved becomes the active one. */
    fun saveServer(entry: ServerEntry): Long {
        val id = db.saveServer(entry)
        synchronized(clients) { clients.remove(id) }
        _servers.value = db.listServers()
        if (_activeServer.value == null || _activeServer.value?.id == id) activate(id)
        return id
    }

    /** Deletes a line with its favourites and resume points; another line takes over if it was active. */
    fun deleteServer(id: Long) {
        db.deleteServer(id)
        CacheStore.forgetEpg(guideDir, id)
        synchronized(clients) { clients.remove(id) }
        _servers.value = db.listServers()
        if (activeServerId == id) activate(_servers.value.firstOrNull()?.id ?: 0L)
    }

    fun activate(id: Long) {
        prefs.activeServerId = id
        _activeServer.value = db.getServer(id)
        synchronized(shortEpgCache) { shortEpgCache.clear() }
        synchronized(guide) { guide.clear() }
        channelCache = null
    }

    /** Connects to [candidate] from scratch; throws with the provider's reason when it fails. */
    suspend fun testServer(candidate: ServerEntry) {
        val client = clientFor(candidate)
        client.connect(true)
        client.getGenres()
    }

    suspend fun connect(force: Boolean) {
        val client = activeClient()
        client.connect(force)
        if (client is PortalClient) prefs.setEndpointHint(activeServerId, client.endpointHint)
    }

    /** What this device tells a Stalker portal it is (MAC, serial, device id); blank for other lines. */
    val portalIdentity: String
        get() = (runCatching { activeClient() }.getOrNull() as? PortalClient)?.identity().orEmpty()

    // ---- Live ----------------------------------------------------------------------------

    private fun maxAge(hours: Int): Long = if (hours <= 0) Prefs.STALE_LIMIT_MS else hours * 3_600_000L

    suspend fun channels(refresh: Boolean = false): List<Channel> {
        val id = activeServerId
        if (!refresh) {
            channelCache?.let { return it }
            CacheStore.readChannels(db, id, maxAge(prefs.channelRefreshHours))?.let { channelCache = it; return it }
        }
        val fresh = try {
            connect(false)
            activeClient().getAllChannels()
        } catch (e: Exception) {
            // Offline: the stored list, up to 14 days old, serves until the provider answers again.
            return readStoredChannels(id) ?: throw e
        }
        writeChannelsCache(id, fresh)
        channelCache = fresh
        return fresh
    }

    suspend fun genres(): List<Genre> {
        val id = activeServerId
        CacheStore.readGenres(db, id, maxAge(prefs.channelRefreshHours))?.let { return it }
        val fresh = try {
            activeClient().getGenres()
        } catch (e: Exception) {
            return storedGenres(id) ?: throw e
        }
        writeFetchedGenres(id, fresh)
        return fresh
    }

    /** Every channel of one group, page after page. */
    suspend fun channelsInGenre(genreId: String): List<Channel> {
        val out = ArrayList<Channel>()
        var page = 1
        do {
            val result = activeClient().getChannelsInGenre(genreId, page++)
            out += result.items
        } while (result.hasMore && result.items.isNotEmpty() && page <= 50)
        return out
    }

    /** The guide of every channel: from memory, from the stored file, or fetched and stored. */
    suspend fun epg(): Map<String, List<EpgEntry>> {
        synchronized(guide) { if (guide.isNotEmpty()) return HashMap(guide) }
        val id = activeServerId
        val stored = CacheStore.readEpg(guideDir, id, maxAge(prefs.guideRefreshMinutes / 60))
        val fetched = stored ?: runCatching { activeClient().getEpgForAll(6, 2) }.getOrDefault(emptyMap())
        fetched.forEach { (channelId, entries) -> rememberGuide(channelId, entries) }
        if (stored == null) persistGuide(id)
        return fetched
    }

    fun rememberGuide(channelId: String, entries: List<EpgEntry>) {
        if (entries.isEmpty()) return
        synchronized(guide) { guide[channelId] = entries.sortedWith(START_MILLIS_ORDER) }
    }

    /** Writes the guide held in memory to filesDir/guide for an offline start. */
    fun persistGuide(serverId: Long) {
        val snapshot = synchronized(guide) { HashMap(guide) }
        CacheStore.writeEpg(guideDir, serverId, snapshot)
    }

    /** One channel's guide for today plus [dayOffset] days. */
    suspend fun guideForDay(channelId: String, dayOffset: Int): List<EpgEntry> {
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() + dayOffset * 86_400_000L))
        return activeClient().getEpgForDay(channelId, day).sortedWith(START_MILLIS_ORDER)
    }

    /** How many hours back the active line keeps catch-up, as the last catch-up test found. */
    fun archiveDepthHours(): Int = prefs.archiveDepth(activeServerId)

    fun logoUrl(logo: String?): String? = runCatching { activeClient().logoUrl(logo) }.getOrNull()

    /** A channel's live address on line [serverId], the active one unless a booking names another. */
    suspend fun liveLink(cmd: String, serverId: Long = activeServerId): String =
        clientOf(db.getServer(serverId) ?: throw PortalException("That line no longer exists.")).createLiveLink(cmd)

    /**
     * Fetches channels, genres and the guide again and stores them: a part once what is stored is
     * older than the user's interval for it, and at the latest after [channelHours] and
     * [guideHours] (0: always). True when anything was written.
     */
    suspend fun refreshStore(channelHours: Int = 0, guideHours: Int = 0): Boolean {
        val id = activeServerId
        if (id == 0L) return false
        val client = activeClient()
        var wrote = false
        if (due(channelCacheAge(), channelHours, prefs.channelRefreshHours * 3_600_000L)) {
            connect(true)
            val channels = client.getAllChannels()
            val genres = client.getGenres()
            if (channels.isNotEmpty()) {
                writeStoreChannels(id, channels)
                writeStoreGenres(id, genres)
                channelCache = channels
                wrote = true
            }
        }
        if (due(guideCacheAge(), guideHours, prefs.guideRefreshMinutes * 60_000L)) {
            val fresh = client.getEpgForAll(guideHours.coerceAtLeast(6), 2)
            if (fresh.isNotEmpty()) {
                synchronized(guide) { guide.clear() }
                fresh.forEach { (channelId, entries) -> rememberGuide(channelId, entries) }
                persistStoreGuide(id)
                wrote = true
            }
        }
        if (wrote) channelsRefreshed.value++
        return wrote
    }

    /** Whether a part stored [age] ms ago is fetched: always for [boundHours] 0, never when the user keeps it manual. */
    private fun due(age: Long?, boundHours: Int, intervalMs: Long): Boolean = when {
        boundHours <= 0 -> true
        intervalMs <= 0 -> false
        else -> age == null || age > minOf(intervalMs, boundHours * 3_600_000L)
    }

    /** Age of the stored channel list in milliseconds, or null when there is none. */
    fun channelCacheAge(): Long? =
        db.cacheUpdatedAt(CacheStore.key(activeServerId, CacheStore.CHANNELS))?.let { System.currentTimeMillis() - it }

    fun guideCacheAge(): Long? =
        CacheStore.epgWrittenAt(guideDir, activeServerId)?.let { System.currentTimeMillis() - it }

    fun clearCaches() {
        db.clearCache()
        guideDir.listFiles()?.forEach { it.delete() }
        synchronized(guide) { guide.clear() }
        synchronized(shortEpgCache) { shortEpgCache.clear() }
        channelCache = null
        channelsRefreshed.value++
    }

    /**
     * Tries catch-up on the first channel that offers it: the depth the line declares, and a link
     * for a programme two hours back. The report says what was found; the results are kept.
     */
    suspend fun testArchive(): String {
        val id = activeServerId
        val channel = channels().firstOrNull { it.archive } ?: return "No channel of this line offers catch-up."
        val client = activeClient()
        val live = client.createLiveLink(channel.cmd)
        val depth = client.archiveDepthHours(live)
        prefs.setArchiveDepth(id, depth)
        val start = (System.currentTimeMillis() - 2 * 3_600_000L) / 1000
        val trace = ArrayList<String>()
        val link = runCatching { client.createArchiveLink(channel.cmd, channel.id, start, 1800, trace, live) }
            .onFailure { trace.add(it.message.orEmpty()) }.getOrNull()
        prefs.setCatchupVerified(id, channel.id, link != null)
        return "${channel.name}: catch-up ${if (link != null) "works" else "did not work"}, kept for $depth hours.\n" +
            trace.joinToString("\n")
    }

    // ---- Films and series ----------------------------------------------------------------

    suspend fun vodCategories(): List<Category> = activeClient().getVodCategories()
    suspend fun seriesCategories(): List<Category> = activeClient().getSeriesCategories()

    suspend fun vodPage(categoryId: String?, page: Int, search: String?, filter: CatalogueFilter = CatalogueFilter()): PagedResult<PortalItem> =
        activeClient().getVodPage(categoryId, page, search, filter)

    suspend fun seriesPage(categoryId: String?, page: Int, search: String?, filter: CatalogueFilter = CatalogueFilter()): PagedResult<PortalItem> =
        activeClient().getSeriesPage(categoryId, page, search, filter)

    /** The filter facets; empty when the provider fails, whose error the grid beside them shows. */
    suspend fun catalogueFacets(series: Boolean): CatalogueFacets = try {
        activeClient().catalogueFacets(series)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        CatalogueFacets()
    }

    /** Whether the provider files its series among the film categories. */
    suspend fun seriesLiveInVod(): Boolean = vodCategories().any { looksLikeSeriesCategory(it.title) }

    suspend fun seasons(seriesId: String, categoryId: String?): List<PortalItem> = activeClient().getSeasons(seriesId, categoryId)

    suspend fun episodes(seriesId: String, season: PortalItem, categoryId: String?): List<PortalItem> =
        activeClient().getEpisodes(seriesId, season, categoryId)

    // ---- Favourites and resume points ----------------------------------------------------

    fun favorites(kind: FavoriteKind): List<FavoriteEntry> = db.listFavorites(activeServerId, kind)

    /** Stars or unstars an item of the active line; true when it is now a favourite. */
    fun toggleFavorite(
        kind: FavoriteKind, itemId: String, name: String, poster: String?, cmd: String,
        categoryId: String? = null, adult: Boolean = false,
    ): Boolean {
        val id = activeServerId
        if (db.isFavorite(id, kind, itemId)) {
            db.removeFavorite(id, kind, itemId)
            return false
        }
        db.addFavorite(FavoriteEntry(serverId = id, kind = kind, itemId = itemId, name = name, poster = poster,
            cmd = cmd, categoryId = categoryId, adult = adult))
        return true
    }

    fun removeFavorite(kind: FavoriteKind, itemId: String) = db.removeFavorite(activeServerId, kind, itemId)

    /** Started but unfinished items of the active line, newest first. */
    fun continueWatching(): List<ResumeEntry> = db.listResume(activeServerId).filter { it.positionMs > 0 && !it.finished }

    fun resumeFor(itemKey: String): ResumeEntry? = db.getResume(activeServerId, itemKey)

    fun progressOf(itemKey: String): Float = resumeFor(itemKey)?.progress ?: 0f

    fun clearResume(itemKey: String) = db.clearResume(activeServerId, itemKey)

    // ---- Parental lock -------------------------------------------------------------------

    fun setAdultUnlocked(unlocked: Boolean) {
        _adultUnlocked.value = unlocked
        // Kept across starts only when the user chose to stay unlocked.
        prefs.adultUnlocked = unlocked && prefs.rememberAdultUnlock
    }

    /** The user's own PIN, or the default one while none is set. */
    fun checkAdultPin(pin: String): Boolean =
        if (prefs.hasOwnAdultPin) Prefs.sha256(pin) == prefs.adultPinHash else pin == Prefs.DEFAULT_ADULT_PIN

    /** Drops adult items unless adult content is shown and unlocked. */
    fun <T> filterAdult(items: List<T>, isAdult: (T) -> Boolean): List<T> =
        if (!prefs.hideAdultContent && _adultUnlocked.value) items else items.filterNot(isAdult)

    // ---- Images --------------------------------------------------------------------------

    /** Headers for an image request: those of the line whose media host serves [url], the active line first. */
    fun imageHeadersFor(url: String): Map<String, String> {
        val host = url.toHttpUrlOrNull()?.host ?: return emptyMap()
        val client = synchronized(clients) { (listOfNotNull(clients[activeServerId]) + clients.values).firstOrNull { it.mediaHost() == host } }
            ?: return emptyMap()
        return client.imageHeaders()
    }

    companion object {
        @Volatile private var instance: Repository? = null

        fun get(context: Context): Repository =
            instance ?: synchronized(this) { instance ?: Repository(context).also { instance = it } }
    }
}

/**
 * Lowercased substring match, so "TV-Shows" or "Series 2" both count.
 */
private fun looksLikeSeriesCategory(s: String): Boolean {
    val l = s.lowercase()
    return listOf("tv show", "tvshow", "tv-show", "tv serie", "tv-serie", "tvserie",
        "series", "serier", "serial", "seasons", "sitcom", "episodes")
        .any(l::contains)
}
