package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.draviria.app.data.Repository
import com.draviria.app.portal.Channel
import com.draviria.app.portal.EpgEntry
import com.draviria.app.ui.theme.accent
import com.draviria.app.ui.theme.textMuted
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

// Per-day programme guide for a channel: a row of day chips from two weeks back
// to two weeks ahead, then the loading state, the empty state or the programme list.
@Composable
@Suppress("DEPRECATION")
private fun DayGuide(
    channel: Channel,
    repository: Repository,
    onProgrammeClick: (EpgEntry) -> Unit,
    onProgrammeLongClick: (EpgEntry) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on channel.id, so switching channel resets the guide to today and shows the loading
    // state again.
    var dayOffset by remember(channel.id) { mutableStateOf(0) }
    var programmes by remember(channel.id) { mutableStateOf<List<EpgEntry>>(emptyList()) }
    var loading by remember(channel.id) { mutableStateOf(true) }

    // Cached archive depth, hours back this account can reach.
    val archiveHours = remember(channel.id) { repository.archiveDepthHours() }
    // With 72 archive hours this is now minus 259,200,000 ms. With no archive depth it falls to
    // Long.MIN_VALUE, so every programme time is later than it.
    val oldestArchiveMillis =
        if (archiveHours > 0) System.currentTimeMillis() - archiveHours * 60L * 60L * 1000L else Long.MIN_VALUE

    // A new channel or day restarts this effect and cancels the earlier load. Any failure ends up
    // as an empty list, which shows the no-guide message.
    LaunchedEffect(channel.id, dayOffset) {
        loading = true
        programmes = try {
            repository.guideForDay(channel.id, dayOffset)
        } catch (_: Throwable) {
            emptyList()
        }
        loading = false
    }

    val dayFormat = remember { SimpleDateFormat("EEE d MMM", Locale.getDefault()) }
    fun dayLabel(offset: Int): String {
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, offset)
        return when (offset) {
            -1 -> "Yesterday"
            0 -> "Today"
            1 -> "Tomorrow"
            else -> dayFormat.format(cal.time)
        }
    }

    Column(modifier) {
        // Index 14 is offset 0 in the -14..14 day list, so the row opens with "Today" as its first
        // visible chip.
        val dayListState = rememberLazyListState(initialFirstVisibleItemIndex = 14)

        LazyRow(
            Modifier.fillMaxWidth(),
            state = dayListState,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // This gives 29 chips, two weeks either side of today.
            val days = (-14..14).toList()
            items(days) { off ->
                FilterChip(
                    selected = off == dayOffset,
                    onClick = { dayOffset = off },
                    label = { Text(dayLabel(off)) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = com.draviria.app.ui.theme.accentDim,
                        selectedLabelColor = Color.White
                    )
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        when {
            // Loading is checked first, so the previous day's list is hidden while the new day
            // loads.
            loading -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = accent)
                Text("Loading ${dayLabel(dayOffset).lowercase(Locale.getDefault())}…", modifier = Modifier.padding(start = 10.dp), color = textMuted, style = MaterialTheme.typography.labelMedium)
            }
            programmes.isEmpty() -> Text(
                "The portal has no guide for this channel on ${dayLabel(dayOffset).lowercase(Locale.getDefault())}.",
                color = textMuted,
                style = MaterialTheme.typography.bodySmall
            )
            else -> {
                // For the "Today" tab, jump straight to whatever is on air right now
                // instead of starting at "today at midnight".
                val guideListState = rememberLazyListState()
                // Keyed on programmes as well, so the scroll runs again once a fresh list arrives.
                LaunchedEffect(dayOffset, programmes) {
                    if (dayOffset == 0 && programmes.isNotEmpty()) {
                        val now = System.currentTimeMillis()
                        // This is the first programme not yet finished, which is the one on air.
                        // It is -1 if all have ended.
                        val idx = programmes.indexOfFirst { it.stopMillis > now }
                        // At 0 or -1 the list stays at the top.
                        if (idx > 0) guideListState.scrollToItem(idx)
                    } else {
                        // Other days always open at their first programme.
                        guideListState.scrollToItem(0)
                    }
                }
                GuideList(programmes, onProgrammeClick, onProgrammeLongClick, oldestArchiveMillis, guideListState)
            }
        }
    }
}
