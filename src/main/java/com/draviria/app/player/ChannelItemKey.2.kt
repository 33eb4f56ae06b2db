package com.draviria.app.player

// Maps an item index to the key of the item at that index.
class ChannelItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    /**
     * p1 must be a valid position in items, otherwise this throws.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
