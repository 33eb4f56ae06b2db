/*
 * Lays out one guide row at the fixed ROW_HEIGHT: the channel cell first, then the programme band
 * taking all remaining width and the full row height. The channel at index i is read once and
 * passed to both, so the cell's play callback and the band's pick and pan callbacks all refer to
 * the same channel.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.draviria.app.portal.Channel

@Composable
fun GuideRow(
    items: List<Channel>,
    i: Int,
    guide: Map<String, List<Programme>>,
    dayStart: Long,
    scroll: ScrollState,
    composeFrom: Int,
    composeTo: Int,
    nowMinute: Int?,
    entryRequester: FocusRequester,
    logoOf: (String?) -> String?,
    onPlay: (Channel) -> Unit,
    onPick: (Channel, Programme) -> Unit,
    panLeft: (Programme) -> Unit,
    panRight: (Programme) -> Unit,
) {
    // Throws if i is outside items.
    val ch = items[i]
    Row(
        Modifier.height(ROW_HEIGHT),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Only the row at index 0 attaches entryRequester, so a focus request on it lands on the
        // top channel cell.
        ChannelCell(
            ch,
            logoOf(ch.logo),
            { onPlay(ch) },
            Modifier.then(if (i == 0) Modifier.focusRequester(entryRequester) else Modifier),
        )
        // A channel whose id has no entry in guide gets an empty programme list instead of null.
        ProgrammeBand(
            ch, guide[ch.id].orEmpty(), dayStart, scroll, composeFrom, composeTo, nowMinute,
            onPick, panLeft, panRight, Modifier.weight(1f).fillMaxHeight(),
        )
    }
}
