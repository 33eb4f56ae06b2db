/*
 * Walks one Xtream line through the UI and checks the result. The line is typed into
 * ServerEditScreen, tested, and saved. The onSaved callback flips a Compose state flag that swaps
 * the content to ServersScreen, where a second line saved in code is activated by a click. The
 * results are checked in Repository's list of lines and its active id.
 */
package com.draviria.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.draviria.app.data.LineType
import com.draviria.app.data.Repository
import com.draviria.app.data.ServerEntry
import com.draviria.app.forgetSingletons
import com.draviria.app.ui.screens.ServerEditScreen
import com.draviria.app.ui.screens.ServersScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ProviderServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h1600dp")
class LinesTest {
    /**
     * This runs before server and repository are touched, so the repository starts with no lines
     * and single() below holds.
     */
    init { forgetSingletons() }

    private val server = ProviderServer().start()

    @get:Rule
    val ui = createComposeRule()

    @After
    fun stop() = server.stop()

    @Test
    fun `an Xtream line is tested, saved, listed and activated`() {
        val repo = Repository.get(ApplicationProvider.getApplicationContext())
        // Compose state, so setting it recomposes into the list screen.
        var saved by mutableStateOf(false)
        ui.setContent {
            if (!saved) ServerEditScreen(ServerEntry(), cancellable = false, onSaved = { saved = true }, onCancel = {})
            else ServersScreen(onEdit = {}, onClose = {})
        }
        ui.onNodeWithText(LineType.XTREAM.label).performClick()
        ui.onNodeWithText("Name (optional)").performTextInput("Demo panel")
        ui.onNodeWithText("Panel address").performTextInput(server.url)
        ui.onNodeWithText("Username").performScrollTo().performTextInput(server.username)
        ui.onNodeWithText("Password").performScrollTo().performTextInput(server.password)
        ui.onNodeWithText("Test the connection").performScrollTo().performClick()
        // assertExists throws while the text is missing. runCatching turns that into a false
        // result, so waitUntil can poll for up to 10 s.
        ui.waitUntil(10_000) { runCatching { ui.onNodeWithText("The connection works.").assertExists() }.isSuccess }
        ui.onNodeWithText("Save").performScrollTo().performClick()
        ui.waitUntil(10_000) { saved }
        val line = repo.servers.value.single()
        assertEquals(LineType.XTREAM, line.type)
        // The first line saved becomes the active one.
        assertEquals(line.id, repo.activeServer.value?.id)

        val other = repo.saveServer(ServerEntry(name = "Second", url = server.url, login = "demo", password = "secret", type = LineType.XTREAM))
        // Saving a second line through the repository leaves the active line unchanged.
        assertEquals(line.id, repo.activeServerId)
        // The active line is listed with "●", the others with "○"; clicking a "○" entry makes that
        // line active.
        ui.onNodeWithText("●  Demo panel").assertExists()
        ui.onNodeWithText("○  Second").performClick()
        ui.waitForIdle()
        assertEquals(other, repo.activeServerId)
    }
}
