package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draviria.app.portal.EpgEntry
import com.draviria.app.ui.theme.textMuted

/** Reads the selected index kept by DayGuide. */
internal fun dayGuideIndex(state: MutableState<Int>): Int = state.value

/** Updates the selected index kept by DayGuide. */
internal fun setDayGuideIndex(state: MutableState<Int>, index: Int) {
    state.value = index
}

/** Reads the schedule kept by DayGuide. */
private fun dayGuideEntries(state: MutableState<List<EpgEntry>>): List<EpgEntry> = state.value

/** Reads the flag kept by DayGuide. */
private fun dayGuideFlag(state: MutableState<Boolean>): Boolean = state.value

/** Updates the flag kept by DayGuide. */
private fun setDayGuideFlag(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

/**
 * The channel's schedule: a lazy list when [listState] is given, otherwise a plain
 * column. [channelColor] is forwarded to [GuideRow].
 */
@Composable
private fun GuideList(
    list: List<EpgEntry>,
    onEntryClick: (EpgEntry) -> Unit,
    onEntryFocus: ((EpgEntry) -> Unit)? = null,
    channelColor: Long = Long.MIN_VALUE,
    listState: LazyListState? = null
) {
    // Empty schedule: show the message and return, so no list or column is built.
    if (list.isEmpty()) {
        Text(
            "No guide data for this channel. The portal did not answer with a schedule for it.",
            style = MaterialTheme.typography.bodySmall, color = textMuted
        )
        return
    }
    // Read once per composition so every row is compared against the same instant.
    val now = System.currentTimeMillis()
    if (listState != null) {
        // Index of the programme on air now, or 0 if none is.
        val nowProgrammeIndex = remember(list) {
            // indexOfFirst gives -1 when no programme is live at now; coercing to 0 marks the
            // first row instead. It is recomputed only when list changes, not as time passes.
            list.indexOfFirst { it.isLiveAt(now) }.coerceAtLeast(0)
        }
        // Resets to false for each new list. Once any row calls back, no row gets the
        // now-programme flag again.
        val rowTouched = remember(list) { mutableStateOf(false) }
        LazyColumn(
            modifier = Modifier.heightIn(max = 460.dp),
            state = listState
        ) {
            // Entry ids must be unique, since LazyColumn rejects duplicate keys.
            itemsIndexed(list, key = { _, entry -> entry.id }) { i, e ->
                GuideRow(
                    e,
                    now,
                    onEntryClick,
                    onEntryFocus,
                    channelColor,
                    i == nowProgrammeIndex && !guideListFlag(rowTouched),
                    { setGuideListFlag(rowTouched, true) }
                )
            }
        }
    } else {
        // Plain column path: rows take GuideRow's defaults, so none is marked as on air.
        list.forEach { e ->
            GuideRow(e, now, onEntryClick, onEntryFocus, channelColor)
        }
    }
}

/** Reads the flag kept by GuideList's lazy list. */
internal fun guideListFlag(state: MutableState<Boolean>): Boolean = state.value

/** Updates the flag kept by GuideList's lazy list. */
internal fun setGuideListFlag(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}
