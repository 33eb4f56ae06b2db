/*
 * Runs a connection test for a server being edited and reports the outcome through three Compose
 * states. detectXtream runs first; a detected panel overrides the stored type, otherwise the
 * stored type picks the Xtream, playlist or portal client. The client connects and fetches all
 * channels, and the channel count sets testOk and a message worded for the type. The testing flag
 * is cleared on both success and failure, before the result is published.
 */
package com.draviria.app.ui.screens

import androidx.compose.runtime.MutableState
import com.draviria.app.data.Repository
import com.draviria.app.data.ServerEntry
import com.draviria.app.portal.LineClient
import com.draviria.app.portal.PlaylistClient
import com.draviria.app.portal.PortalClient
import com.draviria.app.portal.XtreamClient
import kotlinx.coroutines.CancellationException

internal suspend fun ServerEditTestConnection(
    server: ServerEntry,
    repo: Repository,
    testing: MutableState<Boolean>,
    testOk: MutableState<Boolean>,
    testMessage: MutableState<String>
) {
        // Auto-detect: if the portal address is really an Xtream panel, say so
        // and use the richer API.
        val detected = detectXtream(server)
        // A detected Xtream config wins even when the entry is saved as a portal or playlist, and
        // any type other than XTREAM or PLAYLIST falls back to the portal client.
        val testClient: LineClient = when {
            detected != null -> XtreamClient(detected.toXtreamConfig())
            server.type == com.draviria.app.data.LineType.XTREAM -> XtreamClient(server.toXtreamConfig())
            server.type == com.draviria.app.data.LineType.PLAYLIST ->
                PlaylistClient(server.toPlaylistConfig(), repo.localSource)
            else -> PortalClient(server.toPortalConfig())
        }
        // Exceptions from connect or the channel fetch end up in onFailure and do not escape to
        // the caller, but for a cancellation.
        runCatching {
            // Only the number of channels is kept, so an empty list still reaches onSuccess.
            testClient.connect(true)
            testClient.getAllChannels().size
        }.onSuccess { n ->
            setTesting(testing, false)
            // Zero channels marks the test as not ok, though the message still explains why.
            testOk.setValue(n > 0)
            val info = (testClient as? PortalClient)?.accountInfo
                ?: (testClient as? XtreamClient)?.accountInfo
            testMessage.setValue(
                if (n == 0) when (if (detected != null) com.draviria.app.data.LineType.XTREAM else server.type) {
                    com.draviria.app.data.LineType.XTREAM ->
                        "The panel answered but returned no channels. Either this " +
                        "subscription carries none, or the panel has not finished " +
                        "setting them up."
                    com.draviria.app.data.LineType.PLAYLIST ->
                        "The playlist loaded but held no live channels. It may " +
                        "contain only films and series, which is allowed — check " +
                        "the Movies and Series tabs."
                    else -> "The portal answered but returned no channels. This MAC " +
                        "address is most likely not authorised on the portal yet, or " +
                        "the subscription has no channels."
                } else buildString {
                    append("Connected. $n channels available.")
                    if (detected != null) append(
                        "  This address is an Xtream panel, so it will be saved as one " +
                        "— that is what gives you categories, seasons and catch-up.")
                    info?.endDate?.let { append("  Subscription until $it.") }
                }
            )
        }.onFailure { e ->
            if (e is CancellationException) throw e
            setTesting(testing, false)
            testOk.setValue(false)
            // A failure with no message of its own falls back to a generic text.
            testMessage.setValue(e.message ?: "Could not connect")
        }
}
