/*
 * Works as a click handler that stores its captured group name into the shared group state.
 */
package com.draviria.app.player

import androidx.compose.runtime.MutableState

internal class ChannelPanelGroupSelect(
    internal val name: String,
    internal val group: MutableState<String?>,
) : Function0<Unit> {
  public override operator fun invoke() {
    group.writeGroup(name)
  }
}
