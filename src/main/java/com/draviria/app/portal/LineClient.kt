package com.draviria.app.portal

import java.io.UnsupportedEncodingException
import java.security.NoSuchAlgorithmException

/**
 * Transport-agnostic IPTV backend: live channels, guide, catalogue and
 * playback links for one line.
 */
interface LineClient {

    /** Identity of this line. */
    @Throws(NoSuchAlgorithmException::class)
    fun identity(): String

    /**
     * Establishes the session. [force] → rebuild it from scratch.
     */
    suspend fun connect(force: Boolean = false)

    suspend fun getGenres(): List<Genre>
    /**
     * Unless a page is given, this returns page 1. Callers asking for later pages pass the number
     * explicitly.
     */
    suspend fun getChannelsInGenre(genreId: String, page: Int = 1): PagedResult<Channel>
    suspend fun getAllChannels(): List<Channel>

    /** EPG window grid: channelId → programmes. */
    suspend fun getEpgForAll(periodHours: Int = 6, backHours: Int = 2): Map<String, List<EpgEntry>>
    /** Single-channel EPG for one calendar day [isoDate] (YYYY-MM-DD). */
    suspend fun getEpgForDay(channelId: String, isoDate: String): List<EpgEntry>
    /**
     * Unless the caller asks for another size, this returns up to 12 entries.
     */
    suspend fun getShortEpg(channelId: String, size: Int = 12): List<EpgEntry>

    /** Resolves a live channel's base stream URL. */
    suspend fun createLiveLink(cmd: String): String

    /**
     * Kotlin has no checked exceptions, so this declaration only changes what Java callers must
     * catch. Kotlin callers are not forced to handle PortalException.
     */
    @Throws(PortalException::class)
    suspend fun createVodLink(
        cmd: String,
        episodeNumber: Int? = null,
        lookupIds: List<String> = emptyList(),
        categoryId: String? = null,
    ): String

    /** Resolves a playback link for a past window of a channel. */
    @Throws(PortalException::class)
    suspend fun createArchiveLink(
        cmd: String, channelId: String,
        startSeconds: Long, durationSeconds: Long,
        trace: MutableList<String>,
        // The channel's base stream URL when the caller already has it.
        knownLiveUrl: String? = null,
    ): String?

    // --- VOD / series catalogue -------------------------------------------
    suspend fun getVodCategories(): List<Category>
    suspend fun getSeriesCategories(): List<Category>
    /**
     * Calling this without a filter applies an empty CatalogueFilter, not null.
     */
    suspend fun getVodPage(categoryId: String?, page: Int = 1, search: String? = null,
                           filter: CatalogueFilter = CatalogueFilter()): PagedResult<PortalItem>

    /** The pickable filter axes for a catalogue ([series] for the series
     *  catalogue, otherwise movies); empty by default. */
    suspend fun catalogueFacets(series: Boolean): CatalogueFacets = CatalogueFacets()
    /**
     * Takes the same parameters and paging defaults as getVodPage, but reads the series catalogue.
     */
    suspend fun getSeriesPage(categoryId: String?, page: Int = 1, search: String? = null,
                              filter: CatalogueFilter = CatalogueFilter()): PagedResult<PortalItem>

    suspend fun getSeasons(seriesId: String, categoryId: String?): List<PortalItem>
    /**
     * The season is passed as a PortalItem, not a number, so callers hand over an item from the
     * season list.
     */
    suspend fun getEpisodes(seriesId: String, season: PortalItem, categoryId: String?): List<PortalItem>

    /** Host serving the media. */
    fun mediaHost(): String?

    /** Extra headers for image requests. */
    @Throws(UnsupportedEncodingException::class)
    fun imageHeaders(): Map<String, String>

    /**
     * Resolves a raw logo/poster reference from an item into a fully loadable
     * URL.
     */
    fun logoUrl(logo: String?): String?

    // --- Archive capability ------------------------------------------------
    suspend fun archiveWorks(liveUrl: String): Boolean
    suspend fun archiveDepthHours(liveUrl: String): Int
    /** Request count of this client instance. */
    val requestCount: Int
    /** Breakdown of the most recent createArchiveLink resolve. */
    val lastResolveBreakdown: String
}
