/*
 * Works as a click handler that stores its captured day offset into the shared dayOffset state.
 */
package com.draviria.app.player

import androidx.compose.runtime.MutableState

internal class ChannelPanelDayOffsetSelect(
    internal val offset: Int,
    internal val dayOffset: MutableState<Int>,
) : Function0<Unit> {
  public override operator fun invoke() {
    dayOffset.writeDayOffset(offset)
  }
}
