/*
 * Runs XtreamClient against a local ProviderServer that each test instance starts and that stop()
 * shuts down after each test. The tests cover several paths: logging in and reading account
 * details, then listing groups, channels, links and both guides; a wrong password raising
 * PortalException; the film filters and the season and episode lookups. In the last test,
 * slowPanel() sits between the client and the provider server, passing each request through, so
 * the client reads a guide that arrives in two pieces far apart.
 */
package com.draviria.app.portal

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import stubs.ProviderServer

class XtreamClientTest {
    /**
     * JUnit builds a new instance for every test, so every test gets its own server on its own
     * port.
     */
    private val server = ProviderServer().start()
    /**
     * The trailing slash is added here, while the wrong-password test and the slow panel pass the
     * bare address, so the client is given both forms.
     */
    private val client = XtreamClient(XtreamConfig(server.url + "/", server.username, server.password))

    @After
    fun stop() = server.stop()

    /** Hands requests on to the stand-in, but answers the short guide with plain titles and sends the
     *  second half of the XMLTV guide 26 s after the first. */
    private fun slowPanel(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // With a cached pool, a handler asleep in the 26 s pause holds up only its own request.
        // Other requests are served on other threads.
        executor = Executors.newCachedThreadPool()
        createContext("/") { ex ->
            val uri = ex.requestURI.toString()
            // The match is on the whole URI, query included, so the short-guide action is caught
            // wherever it sits in the query string. Every other path and query is fetched from the
            // provider server and sent back unchanged.
            val body = if ("get_short_epg" in uri) {
                """{"epg_listings":[{"title":"News","start_timestamp":"1000","stop_timestamp":"2000"},
                    {"title":"Film","start_timestamp":"2000","stop_timestamp":"3000"}]}""".toByteArray()
            } else URL(server.url + uri).readBytes()
            // A length of 0 tells HttpServer to use chunked encoding, so the body can be written
            // in two parts without declaring its size.
            ex.sendResponseHeaders(200, 0)
            // Errors while writing are swallowed, for example when the client closes during the
            // pause, so the handler thread just ends.
            runCatching {
                ex.responseBody.use { out ->
                    val half = if (uri.startsWith("/xmltv.php")) body.size / 2 else body.size
                    out.write(body, 0, half)
                    // The flush pushes the first half out before the sleep.
                    out.flush()
                    if (half < body.size) Thread.sleep(26_000)
                    out.write(body, half, body.size - half)
                }
            }
        }
        // Port 0 lets the system pick a free port; the test reads it back from the server's
        // address.
        start()
    }

    @Test
    fun `connects, lists groups and channels, guide and links`() = runBlocking {
        client.connect()
        assertEquals("Active", client.accountInfo?.status)
        assertEquals(listOf("News", "Sport", "Adult"), client.getGenres().map { it.title })
        // Group "2" must hold channel 201 and nothing else.
        assertEquals(listOf("201"), client.getChannelsInGenre("2").items.map { it.id })
        assertEquals("${server.url}/live/demo/secret/101.ts", client.createLiveLink("101"))
        val epg = client.getShortEpg("101", 2)
        assertEquals(2, epg.size)
        // Which of the four titles is current depends on the clock, so any of them passes. The
        // title is passed as the failure message.
        assertTrue(epg[0].title, epg[0].title in listOf("Morning Headlines", "World Report", "Business Hour", "Evening News"))
        // The XMLTV guide, matched to channels by their guide ids.
        val all = client.getEpgForAll(6, 2)
        // containsAll lets the guide carry extra channels.
        assertTrue(all.keys.containsAll(listOf("101", "102", "201")))
        val trace = ArrayList<String>()
        // This is one hour before the first programme, in seconds. A start of 7,200,000 ms gives
        // 7,200 − 3,600 = 3,600.
        val start = epg[0].startMillis / 1000 - 3600
        val link = client.createArchiveLink("101", "101", start, 3600, trace)
        // The 3,600-second duration must show up as 60 in the timeshift path.
        assertTrue(link, link.startsWith("${server.url}/timeshift/demo/secret/60/") && link.endsWith("/101.ts"))
        assertTrue(client.archiveWorks(client.createLiveLink("101")))
    }

    @Test
    fun `a wrong password is refused`() = runBlocking {
        try {
            // fail throws AssertionError, not PortalException, so a login that wrongly succeeds is
            // not caught below. The message is compared word for word.
            XtreamClient(XtreamConfig(server.url, server.username, "wrong")).connect()
            fail("connected with a wrong password")
        } catch (e: PortalException) {
            assertEquals("The panel refused this username and password.", e.message)
        }
    }

    @Test
    fun `films filtered by decade, series seasons and episodes`() = runBlocking {
        val facets = client.catalogueFacets(series = false)
        assertTrue(facets.hasAddedDates)
        val nineties = client.getVodPage(null, filter = CatalogueFilter(decade = 1990))
        assertEquals(listOf("Fast Road"), nineties.items.map { it.name })
        // Newest addition first by default.
        assertEquals("Silent Hills", client.getVodPage(null).items.first().name)
        // single() fails unless category "20" holds exactly one series.
        val series = client.getSeriesPage("20").items.single()
        val seasons = client.getSeasons(series.id, series.categoryId)
        assertEquals(2, seasons.size)
        // The series' category id is passed along with the season to fetch the episodes.
        val episodes = client.getEpisodes(series.id, seasons[0], series.categoryId)
        assertEquals(listOf("Episode 1", "Episode 2", "Episode 3"), episodes.map { it.name })
        assertEquals("${server.url}/series/demo/secret/2001102.mkv", episodes[1].streamUrl)
    }

    @Test
    fun `plain guide titles stay as sent, and a guide slower than the call timeout still arrives`() = runBlocking {
        val panel = slowPanel()
        try {
            val slow = XtreamClient(XtreamConfig("http://127.0.0.1:${panel.address.port}", server.username, server.password))
            // The titles must come back exactly as the panel sent them.
            assertEquals(listOf("News", "Film"), slow.getShortEpg("101", 2).map { it.title })
            // The guide must still arrive whole after the 26 s gap between its halves.
            assertTrue(slow.getEpgForAll(6, 2).keys.containsAll(listOf("101", "102", "201")))
        } finally {
            // The panel is stopped even when an assertion fails, with no grace delay.
            panel.stop(0)
        }
    }
}
