/*
 * Takes LicenseManager.verify through three refusals, using a LicenseServer on port 18091: a clock
 * guard in the future, a key the server turns down, and no server at all. The keys the server
 * records show which of these cases actually reached it.
 */
package com.draviria.app.license

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.draviria.app.data.Prefs
import com.draviria.app.forgetSingletons
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.LicenseServer

@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest {
    private val context: Context = run { forgetSingletons(); ApplicationProvider.getApplicationContext() }
    private val prefs = Prefs.get(context)

    @Test
    fun `a clock set back refuses without asking, and an unreachable server refuses without a licence`() = runBlocking {
        val server = LicenseServer(18091).start()
        try {
            // A guard one day (86_400_000 ms) ahead of now makes the device clock look set back,
            // so verify answers Clock without sending a request.
            prefs.licenseClockGuard = System.currentTimeMillis() + 86_400_000L
            val behind = LicenseManager.verify(context, "KEY-1", true)
            assertFalse(behind.valid)
            assertEquals("Clock", behind.status)
            assertTrue(server.keys.isEmpty())

            prefs.licenseClockGuard = 0
            val refused = LicenseManager.verify(context, "KEY-1", true)
            assertEquals("Invalid", refused.status)
            assertEquals(listOf("KEY-1"), server.keys)
            // After an exchange with the server, the guard has moved forward from zero.
            assertTrue(prefs.licenseClockGuard > 0)
        } finally {
            server.stop()
        }
        // Once the server has stopped, the same call reports Unreachable and no valid licence.
        val offline = LicenseManager.verify(context, "KEY-1", true)
        assertFalse(offline.valid)
        assertEquals("Unreachable", offline.status)
    }
}
