/*
 * Runs the live channel screen against the provider server. It checks group counts, that one group
 * is locked behind a PIN, and that a click queues the whole list. In the second test, a long press
 * opens a channel's day guide, which plays the current programme from its start and books one of
 * tomorrow's.
 */
package com.draviria.app.ui.screens

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.draviria.app.data.LineType
import com.draviria.app.data.Repository
import com.draviria.app.data.ServerEntry
import com.draviria.app.forgetSingletons
import com.draviria.app.player.PlaybackQueue
import com.draviria.app.player.PlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ProviderServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h1200dp")
class LiveTvScreenTest {
    /**
     * This runs before the repository is fetched, so the Demo line is the only line and single()
     * below holds.
     */
    init { forgetSingletons() }

    private val server = ProviderServer().start()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val repo = Repository.get(app).also {
        it.saveServer(ServerEntry(name = "Demo", url = server.url, login = "demo", password = "secret", type = LineType.XTREAM))
    }

    @get:Rule
    val ui = createComposeRule()

    @After
    fun stop() = server.stop()

    private fun waitFor(text: String) =
        ui.waitUntil(10_000) { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `lists groups and channels, narrows to a group, locks adult and plays the list`() {
        ui.setContent { LiveTvScreen() }
        waitFor("Sport Live")
        // Group entries read "name · count".
        ui.onNodeWithText("News · 2").assertExists()
        // "Night Club" stays out of the list, and the total below counts only three channels.
        ui.onNodeWithText("Night Club").assertDoesNotExist()
        // What is on now, from the provider's guide.
        val hour = (System.currentTimeMillis() / 3_600_000 % 4).toInt()
        waitFor(listOf("Morning Headlines", "World Report", "Business Hour", "Evening News")[hour])

        ui.onNodeWithText("Sport · 1").performClick()
        waitFor("Sport · 1")
        // With Sport chosen, no news channel remains.
        ui.onAllNodesWithText("News One").assertCountEquals(0)

        ui.onNodeWithText("Adult · 1").performClick()
        waitFor("Parental PIN")
        // Cancelling the PIN prompt leaves the group locked.
        ui.onNodeWithText("Cancel").performClick()

        ui.onNodeWithText("All channels · 3").performClick()
        waitFor("News Two")
        ui.onNodeWithText("News Two").performClick()
        // The whole list is queued in order, and startIndex 1 is News Two, the channel clicked.
        assertEquals(listOf("101", "102", "201"), PlaybackQueue.items.map { it.id })
        assertEquals(1, PlaybackQueue.startIndex)
        assertEquals(PlayerActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun `a channel's day guide plays a programme from its start and books a future one`() {
        ui.setContent { LiveTvScreen() }
        waitFor("News One")
        // A long press opens the channel's day guide.
        ui.onNodeWithText("News One").performTouchInput { longClick() }
        waitFor("Play from start")
        ui.onNodeWithText("Play from start").performClick()
        val item = PlaybackQueue.items.single()
        // The start of the current hour in seconds, for example 7,250,000 ms gives 7,200.
        val hourStart = System.currentTimeMillis() / 3_600_000 * 3_600
        assertEquals(hourStart, item.archiveStartSeconds)

        ui.onNodeWithText("News One").performTouchInput { longClick() }
        waitFor("Tomorrow")
        ui.onNodeWithText("Tomorrow").performClick()
        waitFor("Schedule")
        // The first "Schedule" node is clicked, out of possibly several.
        ui.onAllNodesWithText("Schedule")[0].performClick()
        waitFor("Manage bookings under Settings")
        val booking = repo.db.listScheduled().single()
        assertEquals("101", booking.channelId)
        // The booking must also have armed an alarm.
        assertNotNull(shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).nextScheduledAlarm)
    }
}
