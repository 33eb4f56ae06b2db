/*
 * Captures the arguments of guideRowContent so that it can run later as a function of a composer
 * and a change mask, and forwards them unchanged.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import com.draviria.app.portal.Channel
import com.draviria.app.portal.EpgEntry

class GuideRowContent(
    private val channels: List<Channel>,
    private val epgByChannel: Map<String, List<EpgEntry>>,
    private val timeSpan: Long,
    private val listState: LazyListState,
    private val focusRequester: FocusRequester?,
    private val selected: Pair<Channel, EpgEntry>?,
    private val onPick: (Channel) -> Unit,
    private val onPlay: (Channel, Long) -> Unit,
    private val onFocus: (Channel) -> Unit,
    private val dayOffset: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Repeated calls reuse the same list state, focus requester and selection, and only the
     * composer and changed differ.
     */
    override fun invoke(composer: Composer, changed: Int) {
        guideRowContent(
            channels,
            epgByChannel,
            timeSpan,
            listState,
            focusRequester,
            selected,
            onPick,
            onPlay,
            onFocus,
            dayOffset,
            composer,
            changed
        )
    }
}
