package com.draviria.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.LicenseServer

/**
 * The app's start in its host here: Robolectric launches MainActivity through the manifest and
 * StreamPlayerApp, the texts on screen are printed and the window is saved as target/start.png.
 * A key entered on the licence screen is refused by the licence stand-in (target/start-refused.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class StartAppTest {
    init { forgetSingletons() }

    private val licence = LicenseServer(18091).start()

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = licence.stop()

    private fun show(png: String) {
        app.waitForIdle()
        println(app.onRoot(useUnmergedTree = true).printToString().lines()
            .filter { "Text = " in it }.joinToString("\n") { it.trim() })
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target", png).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun start() {
        app.onNodeWithText("Activate this device").assertExists()
        show("start.png")
        app.onNodeWithText("Licence key").performTextInput("DEMO-KEY-1")
        app.onNodeWithText("Activate").performClick()
        // The answer is applied off the main thread under the test clock; let it land before looking.
        while (licence.keys.isEmpty()) Thread.sleep(20)
        Thread.sleep(300)
        app.waitUntil(10_000) { app.onAllNodesWithText("is not valid", substring = true).fetchSemanticsNodes().isNotEmpty() }
        show("start-refused.png")
        assertEquals(listOf("DEMO-KEY-1"), licence.keys)
        app.onNodeWithText("Activate this device").assertExists()
    }
}
