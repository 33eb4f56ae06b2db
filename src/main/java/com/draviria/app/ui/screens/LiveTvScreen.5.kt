package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.draviria.app.portal.EpgEntry
import com.draviria.app.ui.FocusCard
import com.draviria.app.ui.theme.accent
import com.draviria.app.ui.theme.surface2
import com.draviria.app.ui.theme.textMuted
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * One programme in the guide. Clicking plays it from the start when catch-up
 * covers it, otherwise records it; when both are possible a long press records.
 */
@Composable
private fun GuideRow(
	entry: EpgEntry,
	now: Long,
	onRecord: ((EpgEntry) -> Unit)?,
	onPlayFromStart: ((EpgEntry) -> Unit)?,
	catchupFrom: Long, // earliest start time still available for playback from the start
	takeFocus: Boolean = false,
	onFocusTaken: () -> Unit = {},
) {
	val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
	val live = entry.isLiveAt(now)
	// Watchable only once the programme has started and its start is no earlier than catchupFrom.
	// A future programme is never watchable.
	val canWatch = onPlayFromStart != null && entry.startMillis <= now && entry.startMillis >= catchupFrom
	// Recordable while it has not ended, so a live programme can be both watched and recorded.
	val canRecord = onRecord != null && entry.stopMillis > now

	val onSelect: (() -> Unit)? = when {
		// Watching wins the click when both apply. canWatch already implies onPlayFromStart is
		// non-null.
		canWatch -> { { onPlayFromStart!!(entry) } }
		canRecord -> { { onRecord!!(entry) } }
		else -> null
	}
	// A long press is offered only when the click already watches, so recording stays reachable.
	val onLongPress: (() -> Unit)? = if (canWatch && canRecord) { { onRecord!!(entry) } } else null

	val requester = remember { FocusRequester() }
	// Keyed on takeFocus, so the effect reruns only when the flag changes.
	LaunchedEffect(takeFocus) {
		if (!takeFocus) return@LaunchedEffect
		// Give the row time to be laid out before asking for focus
		delay(120)
		// A failed focus request is swallowed so onFocusTaken still runs and the caller can clear
		// its flag.
		runCatching { requester.requestFocus() }
		onFocusTaken()
	}

	FocusCard(
		{ onSelect?.invoke() },
		Modifier.fillMaxWidth().focusRequester(requester),
		onLongPress,
		cornerRadius = 8,
	) { _ ->
		Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
			Text(
				timeFormat.format(Date(entry.startMillis)) + " \u2013 " + timeFormat.format(Date(entry.stopMillis)),
				color = if (live) accent else textMuted,
				style = MaterialTheme.typography.labelSmall,
			)
			Text(
				entry.title,
				color = if (live) Color.White else MaterialTheme.colorScheme.onSurface,
				style = MaterialTheme.typography.bodyMedium,
			)
			if (live) {
				LinearProgressIndicator(
					progress = { entry.progressAt(now) },
					modifier = Modifier.fillMaxWidth().height(3.dp).padding(top = 4.dp),
					color = accent,
					trackColor = surface2,
				)
			}
			entry.description?.takeIf { it.isNotBlank() }?.let {
				Text(
					it,
					modifier = Modifier.padding(top = 2.dp),
					color = textMuted,
					maxLines = 3,
					overflow = TextOverflow.Ellipsis,
					style = MaterialTheme.typography.labelSmall,
				)
			}
			Row {
				if (canRecord) {
					TextButton(
						onClick = { onRecord?.invoke(entry) },
						contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
					) {
						// "Record" for a live programme, "Schedule" for one still to come.
						Text(
							if (live) "Record" else "Schedule",
							color = accent,
							style = MaterialTheme.typography.labelSmall,
						)
					}
				}
				if (canWatch) {
					TextButton(
						onClick = { onPlayFromStart?.invoke(entry) },
						contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
					) {
						// "Play from start" while live, "Watch" once it has ended.
						Text(
							if (live) "Play from start" else "Watch",
							color = accent,
							style = MaterialTheme.typography.labelSmall,
						)
					}
				}
			}
		}
	}
}
