/*
 * Moves scroll and focus in the channel list after it changes; a pending restore id takes priority
 * over the focus-first flag.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.draviria.app.portal.Channel

private suspend fun LiveTvScrollToChannel(
    visibleChannels: List<Channel>,
    restoreChannelIdDelegate: MutableState<String?>,
    channelListState: LazyListState,
    focusChannelIdDelegate: MutableState<String?>,
    focusFirstPendingDelegate: MutableState<Boolean>,
) {
    val restore = getRestoreChannelId(restoreChannelIdDelegate)
    if (restore != null) {
        val idx = visibleChannels.indexOfFirst { it.id == restore }
        // On a match both pending requests are cleared and the function returns, so focus-first
        // cannot override the restored channel.
        if (idx >= 0) {
            // Scroll failures are ignored; focus is moved either way.
            runCatching { channelListState.scrollToItem(idx) }
            setFocusChannelId(focusChannelIdDelegate, restore)
            setRestoreChannelId(restoreChannelIdDelegate, null)
            setFocusFirstPending(focusFirstPendingDelegate, false)
            return
        }
        // An unmatched restore id is dropped only for a non-empty list, so it survives an empty
        // list to be checked again later.
        if (visibleChannels.isNotEmpty()) setRestoreChannelId(restoreChannelIdDelegate, null)
    }
    // Fallback, e.g. list [a, b] with restore id z: z is cleared, then a gets focus if focus-first
    // was pending.
    if (isFocusFirstPending(focusFirstPendingDelegate) && visibleChannels.isNotEmpty()) {
        runCatching { channelListState.scrollToItem(0) }
        setFocusChannelId(focusChannelIdDelegate, visibleChannels.first().id)
        setFocusFirstPending(focusFirstPendingDelegate, false)
    }
}
