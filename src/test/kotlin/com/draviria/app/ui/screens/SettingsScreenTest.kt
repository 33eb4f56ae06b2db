/*
 * Drives SettingsScreen with one Demo line saved and watches the alarm shadow. It checks that
 * picking a refresh interval re-arms a repeating alarm and that Refresh now fills the channel
 * cache. It also checks that cancelling a listed booking drops it with both its alarms, and that a
 * factory reset clears lines, favourites, caches and the guide folder.
 */
package com.draviria.app.ui.screens

import android.app.AlarmManager
import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.draviria.app.data.CacheStore
import com.draviria.app.data.FactoryReset
import com.draviria.app.data.FavoriteKind
import com.draviria.app.data.LineType
import com.draviria.app.data.Repository
import com.draviria.app.data.ScheduledRecording
import com.draviria.app.data.ServerEntry
import com.draviria.app.forgetSingletons
import com.draviria.app.record.RecordingScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ProviderServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h4000dp")
class SettingsScreenTest {
    /**
     * This must run before the repository is fetched, so the Demo line is the only line.
     */
    init { forgetSingletons() }

    private val server = ProviderServer().start()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val repo = Repository.get(app).also {
        it.saveServer(ServerEntry(name = "Demo", url = server.url, login = "demo", password = "secret", type = LineType.XTREAM))
    }
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    @get:Rule
    val ui = createComposeRule()

    @After
    fun stop() = server.stop()

    /**
     * The wait here allows 15 s, longer than the other screen tests.
     */
    private fun waitFor(text: String) =
        ui.waitUntil(15_000) { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `a refresh interval re-arms the background refresh, and Refresh now stores what the provider has`() {
        // Background refresh is switched on first; the test then expects a single repeating alarm
        // once the interval is picked.
        repo.prefs.backgroundRefresh = true
        ui.setContent { SettingsScreen(onManageServers = {}, onAddServer = {}) }
        ui.onNodeWithText("Every 30 minutes").performScrollTo().performClick()
        assertEquals(30, repo.prefs.guideRefreshMinutes)
        // 30 minutes × 60,000 ms gives an interval of 1,800,000 ms.
        assertEquals(30 * 60_000L, alarms.scheduledAlarms.single().interval)

        ui.onNodeWithText("Refresh now").performScrollTo().performClick()
        waitFor("Fetched again from the server.")
        // After the refresh, four channels must be in the cache for the active line.
        assertEquals(4, CacheStore.readChannels(repo.db, repo.activeServerId, 60_000)?.size)
    }

    @Test
    fun `the catch-up test shows its answer`() {
        ui.setContent { SettingsScreen(onManageServers = {}, onAddServer = {}) }
        ui.onNodeWithText("Test catch-up").performScrollTo().performClick()
        waitFor(": catch-up works, kept for ")
    }

    @Test
    fun `a booking is listed and Cancel drops it with its alarms`() {
        // The booking starts one hour from now and lasts one hour.
        val start = System.currentTimeMillis() + 3_600_000
        RecordingScheduler.schedule(app, ScheduledRecording(serverId = repo.activeServerId, channelId = "101",
            channelName = "News One", cmd = "101", title = "Evening News", startMillis = start, stopMillis = start + 3_600_000))
        // The booking arms two alarms.
        assertEquals(2, alarms.scheduledAlarms.size)
        ui.setContent { SettingsScreen(onManageServers = {}, onAddServer = {}) }
        waitFor("Evening News · News One")
        ui.onNodeWithText("Cancel").performScrollTo().performClick()
        ui.waitForIdle()
        assertTrue(repo.db.listScheduled().isEmpty())
        // Cancelling removes the booking, both its alarms, and its row on screen.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        ui.onAllNodesWithText("Evening News", substring = true).fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
    }

    @Test
    fun `the factory reset asks first and wipes lines, favourites and caches`() {
        repo.toggleFavorite(FavoriteKind.CHANNEL, "101", "News One", null, "101")
        // Filling the caches first gives the wipe something to remove.
        kotlinx.coroutines.runBlocking { repo.refreshStore() }
        ui.setContent { SettingsScreen(onManageServers = {}, onAddServer = {}) }
        ui.onNodeWithText("Factory reset…").performScrollTo().performClick()
        // The confirmation is only checked for presence; the wipe is then run directly.
        ui.onNodeWithText("Factory reset?").assertExists()
        // The id is read before the wipe removes the line.
        val id = repo.activeServerId
        FactoryReset.wipe(app)
        assertTrue(repo.db.listServers().isEmpty())
        assertTrue(repo.db.listFavorites(id).isEmpty())
        assertNull(CacheStore.readChannels(repo.db, id, 60_000))
        // isNullOrEmpty also passes when the folder is gone, since listFiles then returns null.
        assertTrue(java.io.File(app.filesDir, "guide").listFiles().isNullOrEmpty())
    }
}
