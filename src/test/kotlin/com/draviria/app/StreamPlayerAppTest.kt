package com.draviria.app

import androidx.test.core.app.ApplicationProvider
import coil.request.ImageRequest
import com.draviria.app.data.Repository
import com.draviria.app.data.ServerEntry
import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.junit.After
import org.junit.Assert.assertEquals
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
    fun `a logo is fetched with the headers of the portal that serves it`() {
        val app = ApplicationProvider.getApplicationContext<StreamPlayerApp>()
        val repo = Repository.get(app)
        repo.saveServer(ServerEntry(name = "Portal", url = server.url + "/c/", mac = server.mac))
        runBlocking { repo.connect(false) }
        val logo = repo.logoUrl("/logos/101.png")!!
        app.newImageLoader().enqueue(ImageRequest.Builder(app).data(logo).build())
        val deadline = System.currentTimeMillis() + 10_000
        while (server.authorizations.none { it.first == "/logos/101.png" } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val (path, authorization) = server.authorizations.last()
        assertEquals("/logos/101.png", path)
        assertTrue(authorization, authorization.startsWith("Bearer "))
    }
}
