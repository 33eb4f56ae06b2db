/*
 * Drives the browsing screens against a repository holding one Demo line, which the provider
 * server answers. Each test sets a single screen and uses waitFor to poll for text as data loads.
 * It then checks what a click left in the shared PlaybackQueue, in the favourites or resume store,
 * in the next activity started, or in the requests the server recorded.
 */
package com.draviria.app.ui.screens

import android.app.Application
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ApplicationProvider
import com.draviria.app.data.FavoriteKind
import com.draviria.app.data.LineType
import com.draviria.app.data.Repository
import com.draviria.app.data.ResumeEntry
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
@Config(qualifiers = "w1280dp-h1600dp")
class BrowseScreensTest {
    /**
     * This must run before the repository below is fetched, so the Demo line is the only line.
     */
    init { forgetSingletons() }

    private val server = ProviderServer().start()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Tests that never call activate rely on this first saved line being the active one.
     */
    private val repo = Repository.get(app).also {
        it.saveServer(ServerEntry(name = "Demo", url = server.url, login = "demo", password = "secret", type = LineType.XTREAM))
    }

    @get:Rule
    val ui = createComposeRule()

    @After
    fun stop() = server.stop()

    /**
     * fetchSemanticsNodes returns an empty list instead of throwing, so the wait can poll a
     * substring for up to 10 s.
     */
    private fun waitFor(text: String) =
        ui.waitUntil(10_000) { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `movies by category, a decade filter, play and favourite from the detail dialog`() {
        ui.setContent { MoviesScreen() }
        waitFor("Old Letters")
        // The first of the nodes reading "Action" is clicked.
        ui.onAllNodesWithText("Action")[0].performClick()
        // The category has applied once "Old Letters" drops out of the list.
        ui.waitUntil(10_000) { ui.onAllNodesWithText("Old Letters").fetchSemanticsNodes().isEmpty() }
        ui.onNodeWithText("Iron Harbour").assertExists()
        ui.onNodeWithText("1990").performClick()
        // Choosing the 1990 decade hides "Iron Harbour" and leaves "Fast Road".
        ui.waitUntil(10_000) { ui.onAllNodesWithText("Iron Harbour").fetchSemanticsNodes().isEmpty() }
        ui.onNodeWithText("Fast Road").performClick()
        ui.onNodeWithText("Add favourite").performClick()
        // The favourite is stored asynchronously, so the test polls for up to 5 s.
        ui.waitUntil(5_000) { repo.favorites(FavoriteKind.MOVIE).isNotEmpty() }
        assertEquals("Fast Road", repo.favorites(FavoriteKind.MOVIE).single().name)
        ui.onNodeWithText("Play").performClick()
        assertEquals("1001", PlaybackQueue.items.single().cmd)
        // The resume key is "movie:" followed by the film's id.
        assertEquals("movie:1001", PlaybackQueue.items.single().resumeKey)
        // nextStartedActivity consumes the intent the Play button sent.
        assertEquals(PlayerActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun `a movie search that matches nothing in All stays in All`() {
        ui.setContent { MoviesScreen() }
        waitFor("Old Letters")
        ui.onNodeWithText("Search movies").performTextInput("zzz")
        waitFor("Nothing matched")
        // The search field is found by the text typed into it. Clearing it must bring back the
        // full list.
        ui.onNodeWithText("zzz").performTextClearance()
        waitFor("Old Letters")
    }

    @Test
    fun `movies on a line the panel refuses show the error with Try again`() {
        // saveServer returns the new line's id, which is made active at once.
        repo.activate(repo.saveServer(ServerEntry(name = "Refused", url = server.url, login = "demo", password = "wrong", type = LineType.XTREAM)))
        ui.setContent { MoviesScreen() }
        waitFor("Try again")
        // The refusal message is matched by substring.
        ui.onNodeWithText("refused", substring = true).assertExists()
    }

    @Test
    fun `series seasons, episodes and an episode played with its season as the queue`() {
        ui.setContent { SeriesScreen() }
        waitFor("Office Hours")
        ui.onNodeWithText("Office Hours").performClick()
        waitFor("Season 2")
        ui.onNodeWithText("Season 2").performClick()
        // Season 2 is showing once "Episode 3", present only in the other season, disappears.
        ui.waitUntil(10_000) { ui.onAllNodesWithText("Episode 3").fetchSemanticsNodes().isEmpty() }
        ui.onNodeWithText("Episode 2").performClick()
        // The whole season is queued, and startIndex points at the episode clicked.
        assertEquals(listOf("Office Hours — Episode 1", "Office Hours — Episode 2"), PlaybackQueue.items.map { it.title })
        assertEquals(1, PlaybackQueue.startIndex)
        assertEquals("episode:2001:2001:2:2", PlaybackQueue.items[1].resumeKey)
    }

    @Test
    fun `search finds a film through the provider, and favourites it`() {
        ui.setContent { SearchScreen() }
        ui.onNodeWithText("Channels, movies and series").performTextInput("sil")
        waitFor("Silent Hills")
        // A channel whose name lacks "sil" must not be listed.
        ui.onAllNodesWithText("News One").assertCountEquals(0)
        ui.onNodeWithText("Silent Hills").performClick()
        ui.onNodeWithText("Add favourite").performClick()
        waitFor("Remove favourite")
        assertEquals(listOf("1003"), repo.favorites(FavoriteKind.MOVIE).map { it.itemId })
        // The film was found through the full film list, fetched with the line's credentials and
        // no category.
        assertEquals("/player_api.php?username=demo&password=secret&action=get_vod_streams", server.requests.last { "vod_streams" in it })
    }

    @Test
    fun `search finds a channel by name`() {
        ui.setContent { SearchScreen() }
        ui.onNodeWithText("Channels, movies and series").performTextInput("sport")
        waitFor("Sport Live")
        ui.onNodeWithText("Sport Live").performClick()
        assertEquals("201", PlaybackQueue.items.single().id)
    }

    /**
     * performKeyInput is an experimental testing API.
     */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `favourites lists what was starred and continue watching resumes a stored position`() {
        repo.toggleFavorite(FavoriteKind.MOVIE, "1002", "Iron Harbour", null, "1002")
        // The stored position is 600,000 ms of 7,440,000 ms, which is 10 of 124 minutes.
        repo.db.saveResume(ResumeEntry(repo.activeServerId, "movie:1003", "Silent Hills", positionMs = 600_000, durationMs = 7_440_000))
        ui.setContent { FavoritesScreen() }
        waitFor("Continue watching")
        ui.onNodeWithText("Iron Harbour").assertExists()
        // Down on a poster moves to the row below.
        ui.onNodeWithText("Silent Hills").requestFocus().performKeyInput { pressKey(Key.DirectionDown) }
        // Focus must land on the favourite below.
        ui.onNodeWithText("Iron Harbour").assertIsFocused()
        ui.onNodeWithText("Silent Hills").performClick()
        val item = PlaybackQueue.items.single()
        assertEquals("movie:1003", item.resumeKey)
        // Opening the film leaves the stored position as it was, ready for the player to resume
        // from.
        assertEquals(600_000L, repo.resumeFor(item.resumeKey!!)?.positionMs)
    }
}
