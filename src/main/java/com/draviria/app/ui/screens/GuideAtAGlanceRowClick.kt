/*
 * Handles a row click by passing the channel and its captured entry to onPick, or by playing the
 * channel when the entry is null.
 */
package com.draviria.app.ui.screens

import com.draviria.app.portal.Channel
import com.draviria.app.portal.EpgEntry

internal class GuideAtAGlanceRowClick(
    private val at: EpgEntry?,
    private val onPick: (Channel, EpgEntry) -> Unit,
    private val channel: Channel,
    private val onPlay: (Channel) -> Unit
) : Function0<Unit> {
    override fun invoke() {
        if (at != null) {
            onPick.invoke(channel, at)
        }
        else {
            onPlay.invoke(channel)
        }
    }
}
