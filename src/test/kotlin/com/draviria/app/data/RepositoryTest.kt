/*
 * Drives Repository against a ProviderServer for channels, genres, the day guide, favourites,
 * continue watching, adult filtering and the background refresh. Most tests first save an Xtream
 * line, which also makes it the active line. Several results are read back through CacheStore or
 * the guide files directory to show what a refresh wrote.
 */
package com.draviria.app.data

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.draviria.app.forgetSingletons
import com.draviria.app.portal.PortalException
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.ProviderServer

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val server = ProviderServer().start()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Cached singletons are dropped first, so each test builds a fresh Repository on the
     * application context.
     */
    private val repo = run { forgetSingletons(); Repository.get(context) }

    @After
    fun stop() = server.stop()

    /**
     * Points at the server's player_api.php with the server's own credentials; saving the line
     * also makes it the active one, as the first test asserts.
     */
    private fun xtreamLine() = repo.saveServer(ServerEntry(name = "Demo", url = server.url + "/player_api.php",
        login = server.username, password = server.password, type = LineType.XTREAM))

    @Test
    fun `a saved line gives channels and genres, read back from the cache when the provider is gone`() = runBlocking {
        val id = xtreamLine()
        assertEquals(id, repo.activeServer.value?.id)
        assertEquals(listOf("101", "102", "201", "301"), repo.channels().map { it.id })
        assertEquals(3, repo.genres().size)
        assertEquals(listOf("101", "102"), repo.channelsInGenre("1").map { it.id })
        // With the provider stopped and the singletons dropped, a new Repository must find the
        // active line and both lists in its cache; even a forced refresh returns the four cached
        // channels instead of failing.
        server.stop()
        forgetSingletons()
        val offline = Repository.get(context)
        assertEquals(id, offline.activeServerId)
        assertEquals(4, offline.channels().size)
        assertEquals(3, offline.genres().size)
        assertEquals(4, offline.channels(refresh = true).size)
    }

    @Test
    fun `a line that refuses is reported and not kept active by a test`() = runBlocking {
        val bad = ServerEntry(url = server.url, login = "demo", password = "nope", type = LineType.XTREAM)
        // A refused login surfaces from testServer as a PortalException, and no line becomes
        // active.
        val failure = runCatching { repo.testServer(bad) }.exceptionOrNull()
        assertTrue(failure is PortalException)
        assertEquals(null, repo.activeServer.value)
    }

    @Test
    fun `a day's guide, favourites and an episode resumed from continue watching`() = runBlocking {
        xtreamLine()
        val tomorrow = repo.guideForDay("101", 1)
        assertEquals(24, tomorrow.size)
        // toggleFavorite returns true when it adds the item and false when it removes it.
        assertTrue(repo.toggleFavorite(FavoriteKind.CHANNEL, "101", "News One", null, "101"))
        assertEquals(listOf("101"), repo.favorites(FavoriteKind.CHANNEL).map { it.itemId })
        assertFalse(repo.toggleFavorite(FavoriteKind.CHANNEL, "101", "News One", null, "101"))
        assertTrue(repo.favorites(FavoriteKind.CHANNEL).isEmpty())

        // Xtream season ids hold a ':' themselves ("2001:2").
        val key = "episode:2001:2001:2:2"
        repo.db.saveResume(ResumeEntry(repo.activeServerId, key, "Office Hours", positionMs = 60_000, durationMs = 1_500_000))
        // The film stops 10 s before its end (5_690_000 of 5_700_000 ms), and single() requires it
        // to be left out of continue watching while the episode stays in.
        repo.db.saveResume(ResumeEntry(repo.activeServerId, "movie:1001", "Fast Road", positionMs = 5_690_000, durationMs = 5_700_000))
        val resume = repo.continueWatching().single()
        // 60_000 / 1_500_000 gives 0.04 of the episode watched.
        assertEquals(0.04f, repo.progressOf(key), 0.001f)
        val episode = repo.episodeForResume(resume)
        assertNotNull(episode)
        assertEquals(2, episode!!.episode)
        assertEquals("${server.url}/series/demo/secret/2001202.mp4", repo.activeClient().createVodLink(episode.cmd, episode.episode))
        repo.clearResume(key)
        assertTrue(repo.continueWatching().isEmpty())
    }

    @Test
    fun `adult items stay hidden until the PIN unlocks them, and the preference hides them anyway`() {
        val items = listOf("news" to false, "club" to true)
        // Items are pairs of a name and an adult flag; the lambda tells filterAdult which items
        // are adult.
        assertEquals(listOf("news"), repo.filterAdult(items) { it.second }.map { it.first })
        assertFalse(repo.checkAdultPin("1234"))
        assertTrue(repo.checkAdultPin(Prefs.DEFAULT_ADULT_PIN))
        repo.setAdultUnlocked(true)
        assertEquals(2, repo.filterAdult(items) { it.second }.size)
        // hideAdultContent hides adult items even after the PIN has unlocked them.
        repo.prefs.hideAdultContent = true
        assertEquals(1, repo.filterAdult(items) { it.second }.size)
    }

    @Test
    fun `the background refresh stores channels, genres and guide`() {
        xtreamLine()
        val id = repo.activeServerId
        repo.prefs.backgroundRefresh = true
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // The active network is given the not-metered capability before the broadcast is sent.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        })
        context.sendBroadcast(Intent(context, GuideRefreshScheduler.RefreshReceiver::class.java))
        val deadline = System.currentTimeMillis() + 20_000
        // The refresh does not finish inside sendBroadcast; lastBackgroundRefresh turning non-zero
        // marks its end, and it is polled for up to 20 s while the main looper is idled.
        while (repo.prefs.lastBackgroundRefresh == 0L && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue(repo.prefs.lastBackgroundRefresh > 0)
        // Each cache read accepts entries at most 60_000 ms old, so these checks pass only if the
        // refresh has just written them.
        assertEquals(4, CacheStore.readChannels(repo.db, id, 60_000)?.size)
        assertEquals(3, CacheStore.readGenres(repo.db, id, 60_000)?.size)
        val guide = CacheStore.readEpg(File(context.filesDir, "guide"), id, 60_000)
        assertTrue(guide!!.keys.containsAll(listOf("101", "201")))
        assertEquals(1, repo.channelsRefreshed.value)
    }

    @Test
    fun `the background refresh follows the user's intervals within its own bound`() = runBlocking {
        xtreamLine()
        val id = repo.activeServerId
        assertTrue(repo.refreshStore())
        val channelsAt = repo.db.cacheUpdatedAt(CacheStore.key(id, CacheStore.CHANNELS))
        // The guide was stored an hour ago: past the user's 30 minutes, within the alarm's 24 hours.
        repo.prefs.guideRefreshMinutes = 30
        // Moving the stored guide file's modification time back by 3_600_000 ms makes the guide
        // older than the 30-minute setting.
        assertTrue(File(context.filesDir, "guide/guide-$id.json.gz").setLastModified(System.currentTimeMillis() - 3_600_000))
        // The short sleep makes sure that any rewrite of the channel cache would show a later
        // timestamp.
        Thread.sleep(10)
        assertTrue(repo.refreshStore(24, 24))
        assertTrue(repo.guideCacheAge()!! < 60_000)
        // The channels, stored moments ago, are left as they were; only the stale guide is fetched
        // again.
        assertEquals(channelsAt, repo.db.cacheUpdatedAt(CacheStore.key(id, CacheStore.CHANNELS)))
    }
}
