/*
 * Handles key events for the open guide. Pressing left writes null to the guide state, and the
 * method reports whether it consumed the event.
 */
package com.draviria.app.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlin.collections.IndexedValue

// D-pad left closes the open guide.
internal class ChannelPanelKeyLeft(
    internal val guideFor: MutableState<IndexedValue<PlayableItem>?>
) : Function1<KeyEvent, Boolean> {
  public override operator fun invoke(event: KeyEvent): Boolean {
    // Only KeyDown is matched, so the later KeyUp returns false and passes on. Returning true
    // marks the press as consumed.
    return if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
      guideFor.writeGuideFor(null)
      true
    } else false
  }
}
