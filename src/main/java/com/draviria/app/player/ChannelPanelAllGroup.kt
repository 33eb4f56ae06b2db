/*
 * Renders the "All" chip in the channel panel's group row. The chip is selected while the shared
 * group state holds null, and clicking it writes null back.
 */
package com.draviria.app.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ChannelPanelAllGroup(
    internal val group: MutableState<String?>
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    // A stored null is what marks All as chosen, so clicking this chip deselects whichever named
    // group was set.
    val selected = group.readGroup() == null
    GroupChip(
        label = "All",
        selected = selected,
        onClick = {
      group.writeGroup(null)
    })
  }
}
