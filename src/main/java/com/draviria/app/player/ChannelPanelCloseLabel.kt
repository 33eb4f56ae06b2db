/*
 * Picks the text for the panel's dismiss button from the guide state.
 */
package com.draviria.app.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlin.collections.IndexedValue

internal class ChannelPanelCloseLabel(
    internal val guideFor: MutableState<IndexedValue<PlayableItem>?>
) {
  @Composable
  operator fun invoke(scope: RowScope) {
    // For example, while a channel's guide is open the button reads Back, and once guideFor is
    // cleared to null it reads Close.
    val label = if (guideFor.readGuideFor() != null) "Back" else "Close"
    Text(text = label)
  }
}
