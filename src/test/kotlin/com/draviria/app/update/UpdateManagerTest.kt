/*
 * Runs UpdateManager's check, download and install under Robolectric against a local UpdateServer
 * on port 18092, reading the outcome from UpdateManager.state after each call. Each test writes a
 * 200,000-byte release file named "app-<code>-<name>.apk" and starts a server for it. The After
 * hook stops whichever server was started last.
 */
package com.draviria.app.update

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val dir = File(app.cacheDir, "releases").apply { mkdirs() }
    private var server: UpdateServer? = null

    @After
    fun stop() { server?.stop() }

    private fun serve(name: String): File {
        // The bytes follow a repeating, non-zero pattern, so the later all-zero overwrite of the
        // same length changes the file's SHA-256 but not its size.
        val file = File(dir, name).apply { writeBytes(ByteArray(200_000) { (it % 251).toByte() }) }
        server = UpdateServer(18092, file).start()
        return file
    }

    @Test
    fun `a newer release is found, downloaded to Ready and handed to the installer`() = runBlocking {
        serve("app-22-1.0.22.apk")
        UpdateManager.check(app, false)
        // The cast throws ClassCastException, which fails the test, if the state is anything other
        // than Available.
        val available = UpdateManager.state.value as UpdateState.Available
        assertEquals("1.0.22", available.release.versionName)
        UpdateManager.download(app, available.release)
        val ready = UpdateManager.state.value as UpdateState.Ready
        assertEquals(200_000L, ready.file.length())
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        UpdateManager.install(app, ready.release)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test
    fun `a file that differs from its fingerprint fails, and no newer release is up to date`() = runBlocking {
        val file = serve("app-23-1.0.23.apk")
        UpdateManager.check(app, false)
        val available = UpdateManager.state.value as UpdateState.Available
        // UpdateServer computed size and sha256 when it was built but reads the file again for
        // each /app.apk request. The download therefore gets bytes that no longer match the
        // advertised hash, although the length still matches.
        file.writeBytes(ByteArray(200_000))
        UpdateManager.download(app, available.release)
        assertTrue(UpdateManager.state.value is UpdateState.Failed)
        // The first server must release port 18092 before serve starts another server on the same
        // port.
        server!!.stop()
        serve("app-21-1.0.21.apk")
        UpdateManager.check(app, false)
        assertEquals(UpdateState.UpToDate, UpdateManager.state.value)
    }
}
