/*
 * Runs the programme guide screen against the provider server's channels and rotating four-title
 * guide. The test narrows the channels by genre and back, then plays the programme on now from its
 * start. It then books one of tomorrow's programmes and checks the booking in the database.
 */
package com.draviria.app.ui.screens

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.draviria.app.data.LineType
import com.draviria.app.data.Repository
import com.draviria.app.data.ServerEntry
import com.draviria.app.forgetSingletons
import com.draviria.app.player.PlaybackQueue
import com.draviria.app.player.PlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ProviderServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1000dp")
class GuideScreenTest {
    /**
     * This must run before Repository.get, so only the Demo line exists and the single booking
     * below is this test's.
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
    fun `channels against time for a day, a genre narrows them, and a programme plays or is booked`() {
        ui.setContent { GuideScreen() }
        waitFor("Sport Live")
        // Hours since the epoch modulo 4 pick the title on now. At 1,000,001 hours the index is 1,
        // so "World Report".
        val hour = (System.currentTimeMillis() / 3_600_000 % 4).toInt()
        val onNow = listOf("Morning Headlines", "World Report", "Business Hour", "Evening News")[hour]
        waitFor(onNow)
        // The guide's genre button shows no "Sport · 1" label.
        ui.onNodeWithText("Sport · 1", substring = true).assertDoesNotExist()
        ui.waitUntil(10_000) { ui.onAllNodesWithText("Sport").fetchSemanticsNodes().isNotEmpty() }
        ui.onAllNodesWithText("Sport")[0].performClick()
        // With Sport chosen, the news channels must leave the grid.
        ui.waitUntil(10_000) { ui.onAllNodesWithText("News One").fetchSemanticsNodes().isEmpty() }
        ui.onAllNodesWithText("All channels")[0].performClick()
        waitFor("News One")

        // The same show returns every four hours; the one on now is the first in view.
        ui.waitUntil(10_000) { ui.onAllNodesWithText(onNow).fetchSemanticsNodes().any { it.boundsInRoot.left >= 0 } }
        val inView = ui.onAllNodesWithText(onNow).fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.left >= 0 }
        ui.onAllNodesWithText(onNow)[inView].performClick()
        ui.onNodeWithText("From the start").performClick()
        val item = PlaybackQueue.items.single()
        // Only the part before the first '@' is compared, so the id may carry a suffix.
        assertEquals("101", item.id.substringBefore('@'))
        // The programme starts on the hour, in seconds. At 7,250,000 ms that is 2 × 3,600 = 7,200.
        assertEquals(System.currentTimeMillis() / 3_600_000 * 3_600, item.archiveStartSeconds)
        assertEquals(PlayerActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        ui.onNodeWithText("Tomorrow").performClick()
        waitFor("Morning Headlines")
        // The first "Morning Headlines" of tomorrow is still in the future, so it can be booked.
        ui.onAllNodesWithText("Morning Headlines")[0].performClick()
        ui.onNodeWithText("Schedule").performClick()
        waitFor("Manage bookings under Settings")
        assertEquals("Morning Headlines", repo.db.listScheduled().single().title)
    }
}
