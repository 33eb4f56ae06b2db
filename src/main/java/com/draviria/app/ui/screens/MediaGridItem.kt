package com.draviria.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

import com.draviria.app.portal.PortalItem
import com.draviria.app.ui.PosterCard

import kotlin.jvm.internal.Ref

/**
 * One movie / series tile inside the focus-driven grid.
 *
 * `pending.intValue` holds the grid index that should take focus next;
 * the tile at that index requests focus once it is composed.
 */
class MediaGridItem(
    private val items: List<PortalItem>,
    private val favourites: Set<String>,
    private val progressFor: (PortalItem) -> Float,
    private val onOpen: (PortalItem) -> Unit,
    private val onToggleFavourite: (PortalItem) -> Unit,
    private val pending: MutableIntState,
    private val columns: Ref.IntRef,
    private val inlinedItems: List<PortalItem>
) {

    @Composable
    operator fun invoke(
        lazyGridItemScope: LazyGridItemScope,
        i: Int
    ) {
        val item = items[i]
        val requester = remember { FocusRequester() }
        // Set while a long press of OK is being handled, so its key-up doesn't also open the item.
        val longPressed = remember { mutableStateOf(false) }
        // Restored-focus target: LaunchedEffect runs after the tile is attached,
        // so requestFocus has something to land on.
        val isPending = pending.intValue == i
        LaunchedEffect(isPending) {
            if (isPending) {
                requester.requestFocus()
                // -1 matches no index, so later recompositions don't pull focus back here.
                pending.intValue = -1
            }
        }

        // Blank or "0" counts as missing; with neither year nor rating, subtitle is null.
        val year = item.year?.takeUnless { it.isBlank() || it == "0" }
        val rating = item.rating
            ?.takeUnless { it.isBlank() || it == "0" }
            ?.let { "\u2605 $it" }
        val subtitle = listOfNotNull(year, rating)
            .joinToString("  \u00b7  ")
            .takeUnless { it.isBlank() }

        val favourite = item.id in favourites
        val progress = progressFor(item)

        val modifier = Modifier
            .focusRequester(requester)
            .onPreviewKeyEvent { event ->
                when (event.key) {
                    Key.DirectionCenter, Key.Enter -> when (event.type) {
                        // Holding OK toggles the favourite instead of opening the item.
                        KeyEventType.KeyDown -> {
                            if (event.nativeKeyEvent.isLongPress && !longPressed.value) {
                                longPressed.value = true
                                onToggleFavourite(item)
                            }
                            // Key repeats during a hold keep returning true, so the toggle fires
                            // only once per hold and the card never sees the OK press.
                            longPressed.value
                        }
                        KeyEventType.KeyUp -> {
                            // Read before resetting, so the key-up that ends a hold is swallowed
                            // but the next press starts clean.
                            val consumed = longPressed.value
                            longPressed.value = false
                            consumed
                        }
                        else -> false
                    }
                    Key.DirectionDown -> {
                        // A partial last row has no tile below; send focus to the last item instead.
                        val columnCount = columns.element
                        // columnCount > 0 keeps the divisions safe. With 10 items and 4 columns
                        // (lastIndex 9), i = 6 has no tile below (6 + 4 > 9) and sits on row 1 of
                        // 2, so focus goes to 9; i = 9 is already on the last row, so the key
                        // passes through.
                        if (event.type == KeyEventType.KeyDown && columnCount > 0 &&
                            i + columnCount > inlinedItems.lastIndex &&
                            i / columnCount < inlinedItems.lastIndex / columnCount
                        ) {
                            // Returning true consumes the key so default focus search doesn't also
                            // move; the tile at that index then takes focus through pending.
                            pending.intValue = inlinedItems.lastIndex
                            true
                        } else {
                            false
                        }
                    }
                    else -> false
                }
            }

        PosterCard(
            item.name,
            subtitle,
            item.poster,
            { onOpen(item) },
            modifier,
            { onToggleFavourite(item) },
            favourite,
            progress
        )
    }
}
