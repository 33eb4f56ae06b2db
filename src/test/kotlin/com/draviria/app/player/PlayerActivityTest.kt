/*
 * Drives PlayerActivity under Robolectric against a ProviderServer, with a play queue chosen by
 * the test's name. The queue rule rebuilds the Repository and sets up the queue, and the activity
 * rule runs inside it. Each test waits for the stream requests the server records, or for texts on
 * screen, while it moves Robolectric's clock and main looper. It then presses on-screen controls
 * or sends remote-control keys and checks recording, resume points, recently watched channels,
 * catch-up and error texts.
 */
package com.draviria.app.player

import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.draviria.app.data.LineType
import com.draviria.app.data.Repository
import com.draviria.app.data.ServerEntry
import com.draviria.app.forgetSingletons
import com.draviria.app.record.RecordingController
import com.draviria.app.ui.screens.playFromStart
import java.io.File
import androidx.lifecycle.Lifecycle
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowSystemClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ProviderServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class PlayerActivityTest {
    private val server = ProviderServer().start()
    /**
     * Assigned in the queue rule, before any test body runs.
     */
    private lateinit var repo: Repository

    /** The queue is set before the rule starts PlayerActivity, as PlaybackQueue.play does. */
    private val queue = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                forgetSingletons()
                val context = ApplicationProvider.getApplicationContext<android.content.Context>()
                repo = Repository.get(context)
                // The current time is rounded down to a whole hour, so 10:37 becomes 10:00 and the
                // programme times below fall on hour marks.
                val now = System.currentTimeMillis() / 3_600_000 * 3_600_000
                // The rule starts the activity; the queue's own start is recorded and dropped here.
                val launcher = object : android.content.ContextWrapper(context) { override fun startActivity(intent: android.content.Intent) {} }
                val name = description.methodName
                // The method name picks the setup: catch-up, closing, a failed, and otherwise the
                // three-channel queue used for zapping.
                if (name.startsWith("catch-up")) {
                    // A past programme played from the Live TV day guide of a Stalker line.
                    repo.saveServer(ServerEntry(name = "Portal", url = server.url + "/c/", mac = server.mac))
                    runBlocking {
                        val channel = repo.channels().first { it.id == "101" }
                        // This is the last programme in yesterday's and today's guide that ended
                        // before the hour mark.
                        val entry = (repo.guideForDay("101", -1) + repo.guideForDay("101", 0)).last { it.stopMillis < now }
                        playFromStart(launcher, channel, entry)
                    }
                } else {
                    repo.saveServer(ServerEntry(name = "Demo", url = server.url, login = "demo", password = "secret", type = LineType.XTREAM))
                    // The queue starts at index 0; the third channel carries archive times for a
                    // programme that ran from two hours ago until one hour ago.
                    PlaybackQueue.play(launcher, if (name.startsWith("closing")) listOf(
                        PlayableItem("1001", "Fast Road", cmd = "1001", live = false, resumeKey = "movie:1001"),
                    ) else if (name.startsWith("a failed")) listOf(
                        PlayableItem("1009", "Lost Film", cmd = "file:/nowhere/lost.ts", live = false),
                    ) else listOf(
                        PlayableItem("101", "News One", cmd = "101", live = true, nowPlaying = "Live headlines"),
                        PlayableItem("102", "News Two", cmd = "102", live = true),
                        PlayableItem("201", "Sport Live", cmd = "201", live = true, archiveStartSeconds = (now - 7_200_000) / 1000,
                            programmeStartMillis = now - 7_200_000, programmeStopMillis = now - 3_600_000),
                    ), 0)
                }
                // The activity rule's statement runs only now, so PlayerActivity finds the queue
                // already set.
                base.evaluate()
            }
        }
    }
    private val player = createAndroidComposeRule<PlayerActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(queue).around(player)

    @After
    fun stop() = server.stop()

    /** The player's own threads wait on the clock, which stands still under Robolectric unless moved. */
    private fun tick() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(20))
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }

    /**
     * Polls for up to 10 s, ticking the clock on each try, until a recorded server request begins
     * with the path.
     */
    private fun waitForRequest(path: String) =
        player.waitUntil(10_000) { tick(); server.requests.any { it.startsWith(path) } }

    private fun waitForText(text: String) =
        player.waitUntil(10_000) { tick(); player.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `plays the first channel, zaps, records what plays and plays catch-up`() {
        waitForRequest("/live/demo/secret/101.ts")
        player.onNodeWithText("● Record").performClick()
        // Zapping on: what the player reads of the next channel goes into the file.
        player.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        waitForRequest("/live/demo/secret/102.ts")
        // Bytes must reach the recorder after the zap before recording is stopped.
        player.waitUntil(10_000) { tick(); RecordingController.bytes > 0 }
        player.onNodeWithText("■ Stop recording").performClick()
        val status = RecordingController.status.value
        assertTrue(status.message, status.message!!.startsWith("Recording saved as "))
        val file = File(RecordingController.directory(player.activity), status.fileName)
        assertTrue(file.length() > 0)
        // The size reported in the status matches the saved file's length.
        assertEquals(file.length(), status.bytes)

        // Channel down moves on to the third channel, whose archive times lead the player to the
        // timeshift address awaited next.
        player.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN))
        waitForRequest("/timeshift/demo/secret/60/")
        // recentChannels lists the newest first, so reversed it reads in watch order; playing the
        // third channel from its archive adds no entry.
        assertEquals(listOf("101", "102"), repo.prefs.recentChannels(repo.activeServerId).reversed())
    }

    @Test
    fun `closing the player keeps a film's resume point, after pause and play on`() {
        waitForRequest("/movie/demo/secret/1001.mp4")
        player.onNodeWithText("❚❚ Pause").performClick()
        waitForText("▶ Play")
        player.onNodeWithText("▶ Play").performClick()
        waitForText("❚❚ Pause")
        // One hundred ticks move the clock by 2 s, so a playback position builds up before the
        // activity is destroyed.
        repeat(100) { tick() }
        // Destroying the activity stores the resume point that is read back next.
        player.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        val resume = repo.resumeFor("movie:1001")!!
        assertTrue(resume.positionMs > 0)
        assertTrue(resume.durationMs > 50_000)
        assertEquals("Fast Road", resume.name)
    }

    @Test
    fun `catch-up on a Stalker line plays from the start, and Go live notes the channel itself`() {
        // The player reads the archive's playlist, then asks its first segment.
        player.waitUntil(10_000) { tick(); server.requests.any { it.startsWith("/stream/archive/101/") && it.endsWith("/0.ts") } }
        // Go live leaves the archive for the channel's live stream.
        player.onNodeWithText("Go live").performClick()
        waitForRequest("/stream/live/101.ts")
        // The channel is noted only some time after live play begins, so it is polled for.
        player.waitUntil(10_000) { tick(); repo.prefs.recentChannels(repo.activeServerId).isNotEmpty() }
        assertEquals(listOf("101"), repo.prefs.recentChannels(repo.activeServerId))
    }

    @Test
    fun `a programme picked on the playing channel plays from its start, and go live shows what is on now`() {
        waitForRequest("/live/demo/secret/101.ts")
        player.onNodeWithText("☰ Channels").performClick()
        player.onAllNodesWithText("Guide")[0].performClick()
        waitForText("from the beginning")
        player.onAllNodesWithText("from the beginning", substring = true)[0].performClick()
        waitForRequest("/timeshift/demo/secret/")
        // While the programme replays from its start, the channel's now-playing text is hidden; Go
        // live brings that text back and removes its own button.
        player.onNodeWithText("Live headlines").assertDoesNotExist()
        player.onNodeWithText("Go live").performClick()
        waitForText("Live headlines")
        player.onNodeWithText("Go live").assertDoesNotExist()
    }

    @Test
    fun `a failed film shows its address only with stream diagnostics on`() {
        waitForText("Try again")
        // On failure the stream address stays hidden until showStreamInfo is set, and pressing Try
        // again then shows it.
        player.onNodeWithText("file:/nowhere/lost.ts").assertDoesNotExist()
        repo.prefs.showStreamInfo = true
        player.onNodeWithText("Try again").performClick()
        waitForText("file:/nowhere/lost.ts")
    }
}
