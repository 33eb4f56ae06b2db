package com.draviria.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * OK hold opens the item's options; ↑/↓ on the cards go to [onVertical].
 */
private fun posterKeyHandler(
    held: MutableState<Boolean>,
    item: RowItem,
    onVertical: (Int) -> Boolean,
    onOptions: (RowItem) -> Unit
) = {
    event: KeyEvent ->
    if (event.key == Key.DirectionCenter || event.key == Key.Enter) {
        // A short press never sets held, so both its key-down and key-up return false and reach
        // the card as a click.
        when {
            // A repeat count above zero means OK is being held. The held flag stops later repeats
            // from reopening the options.
            event.type == KeyEventType.KeyDown &&
                event.nativeKeyEvent.repeatCount > 0 && !held.value -> {
                // OK held down: open the options once.
                held.value = true
                onOptions(item)
                true
            }
            event.type == KeyEventType.KeyUp && held.value -> {
                // Consume the release of a hold so it doesn't reach the card as a click.
                held.value = false
                true
            }
            else -> false
        }
    } else {
        // ↑/↓ key-downs are handed to onVertical.
        when {
            event.type != KeyEventType.KeyDown -> false
            event.key == Key.DirectionUp -> onVertical(-1)
            event.key == Key.DirectionDown -> onVertical(1)
            else -> false
        }
    }
}
