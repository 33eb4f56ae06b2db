/*
 * Checks that PlaylistClient refuses an address serving a guide instead of a playlist, and which
 * locations isLocalPlaylist counts as local.
 */
package com.draviria.app.portal

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import stubs.ProviderServer

/** The playlist's own parsing rests on hidden strings (M3uParser), so only what stands apart from it is tested. */
class PlaylistClientTest {
    private val server = ProviderServer().start()

    @After
    fun stop() = server.stop()

    @Test
    fun `an address that answers with something other than a playlist is refused`() = runBlocking {
        val client = PlaylistClient(PlaylistConfig(server.url + "/guide.xml"))
        try {
            client.connect()
            fail("a guide was taken for a playlist")
        } catch (e: PortalException) {
            assertTrue(e.message!!, e.message!!.startsWith("That address did not return a playlist."))
        }
        // The refusal comes after a single request, with no retry.
        assertEquals(1, client.requestCount)
        // A leading space is ignored; content URIs and file paths count as local, while the
        // server's http address does not.
        assertTrue(isLocalPlaylist(" content://downloads/list.m3u") && isLocalPlaylist("/sdcard/list.m3u"))
        assertTrue(!isLocalPlaylist(server.url + "/playlist.m3u"))
    }
}
