/*
 * Renders one row of a lazy episode list as a clickable card with a zero-padded episode number,
 * the item name and, above one percent progress, a watched percentage. The constructor holds the
 * list, a progress lookup and callbacks, and invoke is called once per index from a LazyItemScope.
 * Only row 0 attaches a FocusRequester; when landOnFirst is true it requests focus there and then
 * calls onLanded. Clicking a card passes its row index to onPlayEpisode.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.draviria.app.portal.PortalItem
import com.draviria.app.ui.FocusCard
import com.draviria.app.ui.theme.accent
import com.draviria.app.ui.theme.textMuted

// Renders one episode row of the episode list: number, name and watched progress.
// The first row carries a focus requester so focus can land on it.
class EpisodeItemContent(
    private val items: List<PortalItem>,
    private val resumeProgress: (PortalItem, PortalItem) -> Float,
    private val selectedSeason: PortalItem,
    private val landOnFirst: Boolean,
    private val episodes: List<PortalItem>,
    private val onLanded: () -> Unit,
    private val onPlayEpisode: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(lazyScope: LazyItemScope, index: Int) {
        val item = items[index]
        val progressRaw = resumeProgress(selectedSeason, item).toFloat()
        // Each row remembers its own requester, but only row 0 attaches it to a modifier.
        val focusReq = remember { FocusRequester() }
        if (index == 0) {
            // The effect restarts when landOnFirst or the first episode's id changes, so a new
            // season's first row can take focus again. It runs after composition, so the
            // focusRequester modifier below is already attached when requestFocus is called.
            LaunchedEffect(landOnFirst, episodes.firstOrNull()?.id) {
                if (landOnFirst) {
                    focusReq.requestFocus()
                    onLanded()
                }
            }
        }
        FocusCard(
            onClick = { onPlayEpisode(index) },
            modifier = Modifier
                .fillMaxWidth()
                .then(if (index == 0) Modifier.focusRequester(focusReq) else Modifier),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Episode number from the item, falling back to the row position.
                val epNum =
                    item.seriesNumbers.firstOrNull()?.takeIf { it > 0 } ?: (index + 1)
                // padStart only pads short numbers: 7 shows as "07", while 123 stays "123".
                Text(
                    text = epNum.toString().padStart(2, '0'),
                    style = MaterialTheme.typography.labelMedium,
                    color = textMuted,
                    modifier = Modifier.width(34.dp),
                )
                // weight(1f) gives this column the width left after the 34dp number, so long names
                // are cut with an ellipsis.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = item.name,
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (progressRaw > 0.01f) {
                        // toInt truncates rather than rounds, so 0.456 shows as 45%.
                        val watchedPct = (progressRaw * 100).toInt()
                        Text(
                            text = "Watched $watchedPct%",
                            style = MaterialTheme.typography.labelSmall,
                            color = accent,
                        )
                    }
                }
            }
        }
    }
}
