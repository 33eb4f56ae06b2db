/*
 * Runs as a suspend effect for the day selector: it waits on the list's item count and then
 * scrolls by index. It reads the selected offset only after the wait.
 */
package com.draviria.app.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

// Waits until the day row has items, then scrolls it to the selected day.
internal class ChannelPanelDayScroll(internal val archiveDays: Int,
    internal val dayState: LazyListState,
    internal val dayOffset: MutableState<Int>) : suspend (CoroutineScope) -> Unit {
  public override suspend operator fun invoke(scope: CoroutineScope) {
    // Any exception from the wait is swallowed here, so the scroll below is still attempted.
    runCatching  {
      snapshotFlow  {
        dayState.layoutInfo.totalItemsCount
      }.first(ChannelPanelHasItems())
    }

    // For example, archiveDays 7 and offset 0 give column 7, and the scroll goes to 6 so the day
    // before also shows. The coerce keeps index 0 when the sum is 1 or less.
    val todayCol = dayOffset.readDayOffset() + archiveDays
    runCatching  {
      dayState.scrollToItem((todayCol - 1).coerceAtLeast(0))
    }
  }
}
