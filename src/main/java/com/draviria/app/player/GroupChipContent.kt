package com.draviria.app.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// One chip per group name; the chip matching the current group is shown as
// active, and picking a chip selects its group.
class GroupChipContent(
    private val items: List<String>,
    private val groupState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        val g = items[idx]
        // A null group matches no chip, so none is shown active.
        val active = groupState.value == g
        // Picking the active chip sets the same group again; it never clears the selection.
        GroupChip(g, active, { groupState.value = g })
    }
}
