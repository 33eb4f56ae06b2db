/*
 * Exercises the per-provider list of recently watched channels in Prefs: a repeat moves a channel
 * to the front, the list is capped, and clearing one provider leaves another provider's list
 * intact.
 */
package com.draviria.app.data

import androidx.test.core.app.ApplicationProvider
import com.draviria.app.forgetSingletons
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val prefs = run { forgetSingletons(); Prefs.get(ApplicationProvider.getApplicationContext()) }

    @Test
    fun `recently watched keeps each channel once, newest first, per provider and bounded`() {
        prefs.noteChannelWatched(1, "a")
        prefs.noteChannelWatched(1, "b")
        prefs.noteChannelWatched(1, "a")
        prefs.noteChannelWatched(2, "z")
        assertEquals(listOf("a", "b"), prefs.recentChannels(1))
        (0 until Prefs.RECENT_CHANNEL_LIMIT + 5).forEach { prefs.noteChannelWatched(1, "c$it") }
        assertEquals(Prefs.RECENT_CHANNEL_LIMIT, prefs.recentChannels(1).size)
        assertEquals("c24", prefs.recentChannels(1).first())
        prefs.clearRecentChannels(1)
        assertEquals(emptyList<String>(), prefs.recentChannels(1))
        assertEquals(listOf("z"), prefs.recentChannels(2))
    }
}
