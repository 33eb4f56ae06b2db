/*
 * Renders one day chip for each lazy-list index. The offset stored at that index gives the chip's
 * label, and the chip is selected when that offset matches the shared dayOffset state.
 */
package com.draviria.app.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.text.SimpleDateFormat

internal class ChannelDayItemContent(
    private val items: List<Int>,
    private val dayOffset: MutableState<Int>,
    private val dayName: SimpleDateFormat,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val offset = items[index]
        val label = dayLabel(dayName, offset)
        val isSelected = offset == dayOffset.readDayOffset()
        // The callback is kept across recompositions and rebuilt only when dayOffset or this
        // item's offset changes.
        val onSelect = remember(dayOffset, offset) {
            ChannelPanelDayOffsetSelect(offset, dayOffset)
        }
        GroupChip(
            label = label,
            selected = isSelected,
            onClick = onSelect,
        )
    }
}
