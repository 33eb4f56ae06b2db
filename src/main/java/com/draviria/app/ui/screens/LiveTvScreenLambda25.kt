/*
 * Holds every argument of one split-panel channel row and passes them, in a fixed order, to
 * channelRowSplitPanelBlock25 when it is called with a Composer.
 */
package com.draviria.app.ui.screens

import androidx.compose.runtime.Composer
import com.draviria.app.portal.Channel
import com.draviria.app.portal.EpgEntry

// Invokes the composable block with the captured arguments.
class LiveTvScreenLambda25(
    private val channel: Channel,
    private val label: String,
    private val entry: EpgEntry,
    private val flag: Boolean,
    private val onClick: () -> Unit,
    private val onLongClick: () -> Unit,
    private val onRecord: () -> Unit,
    private val onPlay: () -> Unit,
    private val flagA: Boolean,
    private val flagB: Boolean,
    private val flagC: Boolean,
    private val onToggle: () -> Unit,
    private val onSelect: (Any?) -> Unit,
    private val first: Int,
    private val second: Int,
    private val third: Int,
) : Function2<Composer, Int, Unit> {
    operator override fun invoke(p1: Composer, p2: Int) {
        // The argument order must match channelRowSplitPanelBlock25's parameters exactly, and the
        // Composer and its Int come last, so reordering the same-typed flags or Ints would still
        // compile but pass the wrong values.
        channelRowSplitPanelBlock25(channel, label, entry, flag, onClick, onLongClick, onRecord, onPlay, flagA, flagB, flagC, onToggle, onSelect, first, second, third, p1, p2)
    }
}
