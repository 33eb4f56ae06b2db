/*
 * Draws one channel's card in the at-a-glance guide: an optional logo beside a text column with
 * the channel name, then either a no-guide notice or the programme at the chosen time, its time
 * range, the title that follows and, while it airs, a progress bar. Every value arrives through
 * the constructor, and invoke lays it out once from a composable context.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.draviria.app.portal.Channel
import com.draviria.app.portal.EpgEntry
import com.draviria.app.ui.theme.accent
import com.draviria.app.ui.theme.surface2
import com.draviria.app.ui.theme.textMuted

import java.text.SimpleDateFormat
import java.util.Date

internal class GuideAtAGlanceCardContent(
    private val logoOf: (String?) -> String?,
    private val channel: Channel,
    private val at: EpgEntry?,
    private val clock: SimpleDateFormat,
    private val next: EpgEntry?,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") focused: Boolean,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The logo, with its 8dp end gap, appears only when logoOf returns a non-blank value;
            // a null or blank result leaves the text column starting at the row's padded edge.
            logoOf(channel.logo)?.takeIf { it.isNotBlank() }?.let { logo ->
                AsyncImage(
                    model = logo, contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .size(34.dp)
                        .padding(end = 8.dp),
                )
            }
            // weight(1f) hands the column all width left after the 34dp logo, so long names and
            // titles ellipsize instead of overflowing the row.
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = channel.name,
                    color = textMuted,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // at is null when no programme covers the chosen time; the card then shows only
                // the name and this notice, with no time range, next title or progress bar, even
                // when next is set.
                if (at == null) {
                    Text(
                        "No guide for this time",
                        color = textMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    Text(
                        text = at.title,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Both ends go through the caller's formatter, joined by an en dash; with
                    // pattern HH:mm, an entry from 20:00 to 21:30 followed by "News" reads
                    // "20:00–21:30   then News".
                    Text(
                        text = "${clock.format(Date(at.startMillis))}–${clock.format(Date(at.stopMillis))}" +
                            (next?.let { "   then ${it.title}" } ?: ""),
                        color = textMuted,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Liveness is checked against the current system time, not the browsed moment,
                    // so viewing a past or future slot hides the bar even though at is set.
                    if (at.isLiveAt(System.currentTimeMillis())) {
                        // Remembered per entry, the lambda reads the clock each time the indicator
                        // evaluates it, so progress is not fixed at the value from the first
                        // composition.
                        val progress = remember(at) { { at.progressAt(System.currentTimeMillis()) } }
                        LinearProgressIndicator(
                            progress = progress,
                            color = accent,
                            trackColor = surface2,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(3.dp)
                                .padding(top = 4.dp),
                        )
                    }
                }
            }
        }
    }
}
