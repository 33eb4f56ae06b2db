package com.draviria.app.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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

import com.draviria.app.ui.theme.accent
import com.draviria.app.ui.theme.focusHighlight

// Row body of the channel list. The current channel gets the playingRow focus
// requester so focus can be moved onto the playing row; live rows also show a
// Guide tag.
class ChannelRowContent(
    private val items: List<IndexedValue<PlayableItem>>,
    private val currentIndex: Int,
    private val playingRow: FocusRequester,
    private val onPick: (IndexedValue<PlayableItem>) -> Unit,
    private val guideFor: MutableState<IndexedValue<PlayableItem>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // idx must be below items.size; a larger one throws.
        val iv = items[idx]
        val ch = iv.value
        // Compares the item's own index, not the list position idx, so the playing channel still
        // matches when the two differ.
        val isCurrent = iv.index == currentIndex   // accent highlight + focus target
        val rowMod = Modifier
            .fillMaxWidth()
            // ...so focus can be moved straight onto the playing channel row
            .then(if (isCurrent) Modifier.focusRequester(playingRow) else Modifier)
            // TV focus highlight - same convention as other lists
            .focusHighlight(RoundedCornerShape(8.dp))
            // RIGHT on a live row opens its guide
            .onPreviewKeyEvent { ev ->
                if (ev.type == KeyEventType.KeyDown && ev.key == Key.DirectionRight && iv.value.live) {
                    // Consumes RIGHT on live rows so focus stays put while the guide opens. Other
                    // rows return false and RIGHT moves focus as usual.
                    guideFor.value = iv
                    true
                } else {
                    false
                }
            }
            .clickable { onPick(iv) }
            .padding(horizontal = 4.dp, vertical = 10.dp)
        Row(modifier = rowMod, horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
            // Fixed-width number column so it is always visible; then title/now-playing.
            Text("${iv.index + 1}", modifier = Modifier.width(48.dp), color = Color(0xFF6F8092),
                style = MaterialTheme.typography.labelMedium)
            Column(modifier = Modifier.weight(1f)) {
                Text(ch.title,
                    color = if (isCurrent) accent else Color.White,
                    style = MaterialTheme.typography.bodyLarge, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                // A null or blank nowPlaying adds no second line, so the row keeps a single title
                // line.
                ch.nowPlaying?.takeIf { it.isNotBlank() }?.let { np ->
                    Text(np, color = Color(0xFF8FA1B2), style = MaterialTheme.typography.labelSmall,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // Guide tag - live rows only.
            if (ch.live) GuideTag({ guideFor.value = iv })
        }
    }
}
