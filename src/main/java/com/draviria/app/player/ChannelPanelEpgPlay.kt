/*
 * Handles a click on a guide entry. It calls onPlayFrom with the channel's list index and that
 * entry only when started is true, and otherwise does nothing.
 */
package com.draviria.app.player

import com.draviria.app.portal.EpgEntry
import kotlin.collections.IndexedValue

internal class ChannelPanelEpgPlay(
    internal val started: Boolean,
    internal val onPlayFrom: (index: Int, onDemand: EpgEntry?) -> Unit,
    internal val open: IndexedValue<PlayableItem>,
    internal val entry: EpgEntry,
) : Function0<Unit> {
  public override operator fun invoke() {
    if (started) onPlayFrom(open.index, entry)
  }
}
