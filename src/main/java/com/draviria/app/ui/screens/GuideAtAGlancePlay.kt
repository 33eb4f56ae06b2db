/*
 * A no-argument callback that hands its captured channel to the play handler.
 */
package com.draviria.app.ui.screens

import com.draviria.app.portal.Channel

internal class GuideAtAGlancePlay(
    private val onPlay: (Channel) -> Unit,
    private val channel: Channel
) : Function0<Unit> {
    override fun invoke() {
        onPlay.invoke(channel)
    }
}
