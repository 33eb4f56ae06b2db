/*
 * Renders one poster card in a lazy row and handles remote input for it. Focus reports the index
 * through onItemFocused, menu-type keys call onOptions, play keys run the item's click, and
 * Up/Down become a -1 or +1 onVerticalMove. When this index is the focus target, the card requests
 * focus itself and then calls onLandedFocused.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

import com.draviria.app.ui.PosterCard

/** Poster card for one row item, with focus tracking and remote key handling. */
@Composable
internal fun LazyItemScope.PosterRowItem(
    i: Int,
    items: List<RowItem>,
    takeFocus: Boolean,
    focusTargetIndex: Int,
    onLandedFocused: () -> Unit,
    onItemFocused: (Int) -> Unit,
    onOptions: (RowItem) -> Unit,
    onVerticalMove: (Int) -> Unit
) {
    // i must be a valid index into items, or this throws.
    val item = items[i]
    val req = remember { FocusRequester() }
    val menuOpen = remember { mutableStateOf(false) }
    // Only the item at the target index grabs focus, and only when asked to.
    val target = takeFocus && focusTargetIndex == i
    // Keyed on target, so focus is requested each time this item becomes the target, not on every
    // recomposition.
    LaunchedEffect(target) {
        if (!target) return@LaunchedEffect
        // Waits one frame so the card is composed with its focusRequester attached before
        // requestFocus runs.
        withFrameNanos { }
        // If requestFocus throws, the exception is dropped and onLandedFocused is not called.
        try {
            req.requestFocus()
            onLandedFocused()
        } catch (_: Exception) {
        }
    }
    PosterCard(
        title = item.title,
        subtitle = item.subtitle,
        poster = item.poster,
        onClick = item.onClick,
        modifier = Modifier
            .width(170.dp)
            .focusRequester(req)
            .onFocusChanged { if (it.isFocused) onItemFocused(i) }
            .onPreviewKeyEvent { ev ->
                if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Returning true consumes the key before the card sees it; other keys, such as
                // Left or Right, pass through.
                when (ev.key) {
                    Key.Menu, Key.Info, Key.Settings, Key.ContextMenu -> {
                        onOptions(item); true
                    }

                    Key.MediaPlay, Key.MediaPlayPause -> {
                        item.onClick(); true
                    }

                    // Up and Down never reach default focus search; the parent moves focus through
                    // onVerticalMove.
                    Key.DirectionUp -> {
                        onVerticalMove(-1); true
                    }

                    Key.DirectionDown -> {
                        onVerticalMove(1); true
                    }

                    else -> false
                }
            },
        onLongClick = item.onLongClick,
        favourite = item.favourite,
        progress = item.progress,
    )
}
