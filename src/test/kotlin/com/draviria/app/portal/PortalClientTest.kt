/*
 * Runs PortalClient against a ProviderServer through connect, genres, channels, the day guide,
 * catch-up, films and series, checking the links it builds. Each test gets a client configured
 * with the server's /c/ address and its MAC in lower case. Only the first test calls connect; the
 * later tests call the catalogue methods directly.
 */
package com.draviria.app.portal

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import stubs.ProviderServer

class PortalClientTest {
    private val server = ProviderServer().start()
    /**
     * The MAC is passed in lower case, and the first test's connect still succeeds with it.
     */
    private val client = PortalClient(PortalConfig(server.url + "/c/", server.mac.lowercase()))

    @After
    fun stop() = server.stop()

    /**
     * Formats the UTC date offsetDays days from now as yyyy-MM-dd, the form of day that
     * getEpgForDay takes.
     */
    private fun isoDay(offsetDays: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(System.currentTimeMillis() + offsetDays * 86_400_000L))

    @Test
    fun `connects, lists genres and channels and resolves a live link`() = runBlocking {
        client.connect()
        assertEquals("portal.php", client.endpointHint)
        assertEquals("2027-12-31", client.accountInfo?.endDate)
        assertEquals(listOf("News", "Sport", "Adult"), client.getGenres().map { it.title })
        // Of the three genres, only genre 3 is flagged adult.
        assertTrue(client.getGenres().single { it.id == "3" }.adult)
        val news = client.getChannelsInGenre("1")
        assertEquals(listOf("News One", "News Two"), news.items.map { it.name })
        assertEquals(4, client.getAllChannels().size)
        val link = client.createLiveLink(news.items.first().cmd)
        assertTrue(link, link.startsWith(server.url + "/stream/live/101.ts?token="))
        assertEquals(server.url + "/logos/101.png", client.logoUrl(news.items.first().logo))
        assertTrue(client.imageHeaders().getValue("Authorization").startsWith("Bearer "))
    }

    @Test
    fun `a device the portal does not know is refused`() = runBlocking {
        // A freshly generated MAC is unknown to the portal, so connect throws a PortalException
        // carrying the portal's message.
        val stranger = PortalClient(PortalConfig(server.url, PortalClient.randomMac()))
        try {
            stranger.connect()
            fail("connected with an unknown MAC")
        } catch (e: PortalException) {
            assertEquals("This device is not registered.", e.message)
        }
    }

    @Test
    fun `a day's guide and a past programme's catch-up link`() = runBlocking {
        val yesterday = client.getEpgForDay("101", isoDay(-1))
        assertEquals(24, yesterday.size)
        // An hour-of-epoch divisible by 4 picks a programme starting at 00, 04, 08 and so on in
        // UTC, which is titled Morning Headlines.
        assertEquals("Morning Headlines", yesterday.first { it.startMillis / 3_600_000 % 4 == 0L }.title)
        val past = yesterday[3]
        assertTrue(past.hasArchive)
        val trace = ArrayList<String>()
        // The trace list collects the client's steps while it builds the link; the programme start
        // in seconds appears both in the path and in the utc parameter.
        val link = client.createArchiveLink("ffmpeg http://localhost/ch/101", "101", past.startMillis / 1000,
            (past.stopMillis - past.startMillis) / 1000, trace)
        assertEquals("${server.url}/stream/archive/101/${past.startMillis / 1000}.m3u8?utc=${past.startMillis / 1000}", link)
        assertTrue(trace.toString(), trace.contains("archive: playable"))
        // A channel without catch-up gives no link.
        assertNull(client.createArchiveLink("ffmpeg http://localhost/ch/102", "102", past.startMillis / 1000, 3600, ArrayList()))
        val live = client.createLiveLink("ffmpeg http://localhost/ch/101")
        // archiveWorks and archiveDepthHours are asked of a resolved live link: channel 101 gives
        // 72 hours of archive, and channel 102 has none.
        assertTrue(client.archiveWorks(live))
        assertFalse(client.archiveWorks(client.createLiveLink("ffmpeg http://localhost/ch/102")))
        assertEquals(72, client.archiveDepthHours(live))
        assertEquals(3, client.getShortEpg("101", 3).size)
    }

    @Test
    fun `films page with search, sort and a genre filter`() = runBlocking {
        assertEquals(listOf("Action", "Drama"), client.getVodCategories().map { it.title })
        // The name sort orders the whole film list, the search 'silent' finds Silent Hills despite
        // the case, and genre Drama inside category 11 keeps a single film.
        val byName = client.getVodPage(null, filter = CatalogueFilter(sortBy = SORT_NAME))
        assertEquals(listOf("Fast Road", "Iron Harbour", "Old Letters", "Silent Hills"), byName.items.map { it.name })
        assertEquals(listOf("Silent Hills"), client.getVodPage(null, search = "silent").items.map { it.name })
        val dramas = client.getVodPage("11", filter = CatalogueFilter(genre = "Drama"))
        assertEquals(listOf("Silent Hills"), dramas.items.map { it.name })
        val link = client.createVodLink(byName.items.first().cmd)
        assertTrue(link, link.startsWith(server.url + "/stream/vod/1001.mp4"))
        assertTrue(client.catalogueFacets(series = false).genres.containsAll(listOf("Action", "Drama")))
    }

    @Test
    fun `series seasons, episodes and an episode link`() = runBlocking {
        val series = client.getSeriesPage(null).items.single()
        assertTrue(series.isSeries)
        // Seasons are fetched with the series id and its category, and each season lists its
        // number in seriesNumbers.
        val seasons = client.getSeasons(series.id, series.categoryId)
        assertEquals(listOf(listOf(1), listOf(2)), seasons.map { it.seriesNumbers })
        val episodes = client.getEpisodes(series.id, seasons[1], series.categoryId)
        assertEquals(listOf("Episode 1", "Episode 2"), episodes.map { it.name })
        // The episode's number is passed together with its cmd to build the episode link.
        val link = client.createVodLink(episodes[1].cmd, episodes[1].seriesNumbers.single())
        assertNotNull(link)
        assertTrue(link, link.startsWith(server.url + "/stream/vod/2001_2_2_e2.mp4"))
    }
}
