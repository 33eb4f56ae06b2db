package com.draviria.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.draviria.app.portal.Channel
import com.draviria.app.portal.EpgEntry
import com.draviria.app.ui.FocusCard
import com.draviria.app.ui.theme.accent as Accent
import com.draviria.app.ui.theme.surface2 as Surface2
import com.draviria.app.ui.theme.textMuted as TextMuted
import java.util.Locale

/**
 * One channel in the list: number, logo (or initials), name and the current programme with its
 * progress, plus in-row guide and favourite actions reached with left/right.
 */
@Composable
fun ChannelRow(
    channel: Channel,
    logoUrl: String?,
    now: EpgEntry?,
    favourite: Boolean,
    onSelect: () -> Unit,
    onOpen: () -> Unit,
    onGuide: () -> Unit,
    onToggleFavourite: () -> Unit,
    first: Boolean = false,
    last: Boolean = false,
    takeFocus: Boolean = false,
    onFocusTaken: () -> Unit = {},
    onWrap: (Boolean) -> Unit = {},
) {
    val focusRequester = remember { FocusRequester() }

    // Selected slot: 0 = card, 1 = guide, 2 = favourite.
    var actionIndex by remember { mutableStateOf(0) }

    // Keyed on the flag, so the request runs only when it turns true. runCatching covers
    // requestFocus throwing while the requester is not attached yet; onFocusTaken is still called
    // so the parent can clear the flag.
    LaunchedEffect(takeFocus) {
        if (takeFocus) {
            runCatching { focusRequester.requestFocus() }
            onFocusTaken()
        }
    }

    val keyHandler = Modifier
        .fillMaxWidth()
        .focusRequester(focusRequester)
        .onFocusChanged {
            // Losing focus resets the slot, so coming back always lands on the card.
            if (!it.isFocused && !it.hasFocus) actionIndex = 0
        }
        .onPreviewKeyEvent { event ->
            var handled = false
            // Only the first KeyDown is handled, so a held key's repeats never step through slots
            // or wrap; they pass through to normal focus movement.
            if (event.type == KeyEventType.KeyDown && event.nativeKeyEvent.repeatCount <= 0) {
                when (event.key) {
                    Key.DirectionRight -> {
                        // Right is consumed even on the last slot, so focus can never leave the
                        // row to the right.
                        if (actionIndex < 2) actionIndex++
                        handled = true
                    }

                    Key.DirectionLeft -> {
                        // Left on the card is left unhandled, so focus can move out of the row to
                        // the left.
                        if (actionIndex > 0) {
                            actionIndex--
                            handled = true
                        }
                    }

                    // At the top or bottom edge of the list, let the parent wrap around.
                    Key.DirectionUp -> {
                        // Any vertical move returns to the card, even when the key is not
                        // consumed, so the next row never starts on an action.
                        actionIndex = 0
                        // A single-row list is both first and last, so it never wraps; the key
                        // falls through to normal focus search.
                        if (first && !last) {
                            onWrap(true)
                            handled = true
                        }
                    }

                    Key.DirectionDown -> {
                        actionIndex = 0
                        if (last && !first) {
                            onWrap(false)
                            handled = true
                        }
                    }

                    else -> Unit
                }
            }
            handled
        }

    FocusCard(
        onClick = {
            when (actionIndex) {
                // Reports the channel before opening its guide, matching the Guide action below.
                1 -> {
                    onSelect()
                    onGuide()
                }

                2 -> onToggleFavourite()
                else -> onOpen()
            }
        },
        longClickHint = onToggleFavourite,
        modifier = keyHandler,
    ) { focused ->
        // While focused, report this channel once per channel id.
        if (focused) {
            // The effect restarts if this focused row is reused for another channel id, and leaves
            // composition when focus is lost, so each fresh focus reports again.
            LaunchedEffect(channel.id) { onSelect() }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = channel.number,
                style = MaterialTheme.typography.labelMedium,
                color = TextMuted,
                modifier = Modifier.width(42.dp),
            )
            Box(
                modifier = Modifier
                    .size(width = 52.dp, height = 34.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Surface2),
                contentAlignment = Alignment.Center,
            ) {
                if (!logoUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = logoUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(3.dp),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    // Letters and digits only, first three, uppercased: "Sky 1" gives "SKY". A
                    // name with none of these gives empty text.
                    val initials = channel.name
                        .filter { it.isLetterOrDigit() }
                        .take(3)
                        .uppercase(Locale.getDefault())
                    Text(
                        text = initials,
                        style = MaterialTheme.typography.labelSmall,
                        color = TextMuted,
                    )
                }
            }
            Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                Text(
                    text = channel.name,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (now != null) {
                    Text(
                        text = now.title,
                        style = MaterialTheme.typography.labelSmall,
                        color = TextMuted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    LinearProgressIndicator(
                        progress = { now.progressAt(System.currentTimeMillis()) },
                        modifier = Modifier.fillMaxWidth(0.5f).height(2.dp).padding(top = 3.dp),
                        color = Accent,
                        trackColor = Surface2,
                    )
                }
            }
            RowAction(
                glyph = "Guide",
                focused = focused && actionIndex == 1,
                tint = Accent,
                onClick = {
                    onSelect()
                    onGuide()
                },
            )
            RowAction(
                glyph = if (favourite) "★" else "☆",
                focused = focused && actionIndex == 2,
                tint = if (favourite) Accent else TextMuted,
                onClick = onToggleFavourite,
            )
        }
    }
}
