/*
 * Stores every argument of one channel's guide content so that guideChannelContent can run later
 * as a plain function of a composer and a change mask. Calling it passes the stored values on
 * unchanged and appends the composer and mask given at that moment.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.draviria.app.portal.Channel
import com.draviria.app.portal.EpgEntry

class GuideChannelContent(
    private val channel: Channel,
    private val channels: List<Channel>,
    private val timeSpan: Long,
    private val scrollState: ScrollState,
    private val dayOffset: Int,
    private val rowIndex: Int,
    private val selectedIndex: Int?,
    private val onPick: (Channel, EpgEntry) -> Unit,
    private val onPlay: (Channel) -> Unit,
    private val onFocus: (Channel) -> Unit,
    private val modifier: Modifier,
    private val flags: Int,
    private val extra: Int,
    private val extra2: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Only composer and changed vary between calls; flags, extra and extra2 stay fixed from
     * construction, so one instance always repeats its original values.
     */
    override fun invoke(composer: Composer, changed: Int) {
        guideChannelContent(
            channel,
            channels,
            timeSpan,
            scrollState,
            dayOffset,
            rowIndex,
            selectedIndex,
            onPick,
            onPlay,
            onFocus,
            modifier,
            flags,
            extra,
            extra2,
            composer,
            changed
        )
    }
}
