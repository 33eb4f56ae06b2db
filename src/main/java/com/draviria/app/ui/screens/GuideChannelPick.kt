/*
 * Delays a call to guideChannelPick, which receives a captured context, repository, channel list,
 * guide data, chosen channel and two mutable states.
 */
package com.draviria.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.draviria.app.data.Repository
import com.draviria.app.portal.Channel
import com.draviria.app.portal.EpgEntry

class GuideChannelPick(
    private val context: Context,
    private val repository: Repository,
    private val channels: List<Channel>,
    private val epgByChannel: Map<String, List<EpgEntry>>,
    private val channel: Channel,
    private val pickedState: MutableState<Pair<Channel, EpgEntry>?>,
    private val sheetState: MutableState<Boolean>
) : Function0<Unit> {
    /**
     * Both MutableState objects are passed by reference, so any write the callee makes is seen by
     * every other reader of those states.
     */
    override fun invoke() {
        guideChannelPick(context, repository, channels, epgByChannel, channel, pickedState, sheetState)
    }
}
