/*
 * Click callback that stores the entry's index and item, as a new IndexedValue, into the shared
 * guideFor state.
 */
package com.draviria.app.player

import androidx.compose.runtime.MutableState
import kotlin.collections.IndexedValue

internal class ChannelGuideAction(
    private val entry: IndexedValue<PlayableItem>,
    private val guideFor: MutableState<IndexedValue<PlayableItem>?>,
) : () -> Unit {
    override fun invoke() {
        guideFor.writeGuideFor(IndexedValue(entry.index, entry.value))
    }
}
