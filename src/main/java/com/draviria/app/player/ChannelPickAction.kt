/*
 * Click callback that reports the entry's position, not the item itself, to onPick.
 */
package com.draviria.app.player

import kotlin.collections.IndexedValue

internal class ChannelPickAction(
    private val onPick: (Int) -> Unit,
    private val entry: IndexedValue<PlayableItem>,
) : () -> Unit {
    override fun invoke() {
        onPick(entry.index)
    }
}
