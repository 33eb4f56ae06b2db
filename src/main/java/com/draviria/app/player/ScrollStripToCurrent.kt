package com.draviria.app.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

// Scrolls the recents strip to the channel being played, if it is in the strip.
private suspend fun scrollStripToCurrent(
    recents: MutableState<List<RecentChannel>>,
    current: PlayableItem,
    stripState: LazyListState,
) {
    // indexOfFirst gives -1 when the played channel is absent from the strip, so nothing scrolls.
    val target = recents.value.indexOfFirst { it.id == current.id }
    if (target < 0) return
    // Failures of the scroll are swallowed.
    runCatching { stripState.animateScrollToItem(target) }
}
