/*
 * Checks that images fetched through the app's own image loader carry the bearer authorization of
 * the portal line that serves them. A Repository gets an Xtream line and then a portal line on the
 * same ProviderServer. A logo URL and a film poster URL are taken from it, and each is enqueued
 * and polled for until the server records a request on that path.
 */
package com.draviria.app

import androidx.test.core.app.ApplicationProvider
import coil.request.ImageRequest
import com.draviria.app.data.LineType
import com.draviria.app.data.Repository
import com.draviria.app.data.ServerEntry
import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ProviderServer

@RunWith(RobolectricTestRunner::class)
class StreamPlayerAppTest {
    init { forgetSingletons() }

    private val server = ProviderServer().start()

    @After
    fun stop() = server.stop()

    @Test
    fun `logos and posters are fetched with the headers of the portal that serves them`() {
        val app = ApplicationProvider.getApplicationContext<StreamPlayerApp>()
        val repo = Repository.get(app)
        // An Xtream line of the same provider, on the same host, was used before the portal line.
        repo.saveServer(ServerEntry(name = "Xtream", url = server.url, login = "demo", password = "secret", type = LineType.XTREAM))
        runBlocking { repo.connect(false) }
        repo.activate(repo.saveServer(ServerEntry(name = "Portal", url = server.url + "/c/", mac = server.mac)))
        runBlocking { repo.connect(false) }
        val poster = runBlocking { repo.vodPage(null, 1, null) }.items.first().poster!!
        listOf(repo.logoUrl("/logos/101.png")!!, poster).forEach { url ->
            app.newImageLoader().enqueue(ImageRequest.Builder(app).data(url).build())
            val path = java.net.URI(url).path
            val deadline = System.currentTimeMillis() + 10_000
            // Robolectric's main looper stays paused, so it is idled on every pass to let work
            // posted to the main thread run; after ten seconds the loop gives up and the assertion
            // reports the missing header.
            while (server.authorizations.none { it.first == path } && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            // The last request on the path is the one checked, so an earlier request on the same
            // path without a header does not decide the result.
            val authorization = server.authorizations.lastOrNull { it.first == path }?.second
            assertTrue("$url: $authorization", authorization.orEmpty().startsWith("Bearer "))
        }
    }
}
