/*
 * Lazy-list key lookup that passes both the index and the item at that index to key.
 */
package com.draviria.app.player

internal class ChannelIndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
