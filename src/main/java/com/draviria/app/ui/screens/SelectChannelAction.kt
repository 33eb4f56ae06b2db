/*
 * Packs a channel and the selected-channel state into a no-argument callback that stores that
 * channel when invoked.
 */
package com.draviria.app.ui.screens

import androidx.compose.runtime.MutableState

import com.draviria.app.portal.Channel

private class SelectChannelAction(
    private val channel: Channel,
    private val selectedChannelDelegate: MutableState<Channel?>,
) : () -> Unit {
    override fun invoke() {
        setSelectedChannel(selectedChannelDelegate, channel)
    }
}
