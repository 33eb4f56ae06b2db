/*
 * Key handler that stores this entry's index and item in guideFor when the right arrow is pressed.
 */
package com.draviria.app.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlin.collections.IndexedValue

internal class ChannelRightKeyGuide(
    private val entry: IndexedValue<PlayableItem>,
    private val guideFor: MutableState<IndexedValue<PlayableItem>?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only the key-down of the right arrow counts. Key-up events and other keys return false,
        // so other handlers still receive them.
        if (event.type !=
            KeyEventType.KeyDown ||
            event.key !=
            Key.DirectionRight
        ) {
            return false
        }
        guideFor.writeGuideFor(IndexedValue(entry.index, entry.value))
        // Returning true marks the event as consumed.
        return true
    }
}
