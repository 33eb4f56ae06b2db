package com.draviria.app.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.draviria.app.portal.EpgEntry
import com.draviria.app.ui.theme.accent
import com.draviria.app.ui.theme.focusHighlight
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.collections.IndexedValue

/** One programme row of the channel guide list. */
private class ChannelGuideItem(
    private val items: List<EpgEntry>,
    private val clock: Long,
    private val landOn: Int,
    private val guideRow: FocusRequester,
    private val onPlayFrom: (Any?, EpgEntry) -> Unit,
    private val open: IndexedValue<Any?>,
    private val guideFor: MutableState<EpgEntry?>,
    private val hhmm: SimpleDateFormat,
) {
    /**
     * Draws the row for items[index]; index must lie within items, and open.value is passed
     * unchanged to onPlayFrom.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val e = items[index]
        // A programme starting exactly at clock counts as started, so its row is playable and its
        // time uses the accent colour.
        val started = e.startMillis <= clock
        // Checked before started for the title colour and hint, so a live programme gets the
        // accent title and the On now text.
        val onNow = e.isLiveAt(clock)
        // Only the row at `landOn` carries the guide's focus requester.
        Row(
            Modifier.fillMaxWidth()
                .then(if (index == landOn) Modifier.focusRequester(guideRow) else Modifier)
                .focusHighlight(RoundedCornerShape(8.dp))
                .onPreviewKeyEvent {
                    // Only KeyDown is consumed, so the matching KeyUp passes on. As a preview
                    // handler, it runs before key handlers deeper in the focused chain.
                    if (it.type == KeyEventType.KeyDown && (it.key == Key.Back || it.key == Key.Escape)) {
                        guideFor.value = null
                        true // consume: close the guide
                    } else false
                }
                .clickable { if (started) onPlayFrom(open.value, e) }
                .padding(horizontal = 4.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Upcoming programmes get a grey start time instead of the accent colour.
            Text(hhmm.format(Date(e.startMillis)), Modifier.width(56.dp), if (started) accent else Color(0xFF6F8092), style = MaterialTheme.typography.labelMedium)
            Column(Modifier.weight(1f)) {
                Text(e.title, maxLines = 2, overflow = TextOverflow.Ellipsis, color = if (onNow) accent else if (started) Color.White else Color(0xFF8FA1B2), style = MaterialTheme.typography.bodyLarge)
                Text(
                    when {
                        onNow -> "On now — OK starts it from the beginning"
                        started -> "OK plays it from the beginning"
                        else -> "Later today"
                    },
                    maxLines = 1, color = Color(0xFF6F8092), style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
