package com.draviria.app.ui.screens

/**
 * `key` lambda for `itemsIndexed`: maps an index to the key built from that
 * index and the item at it.
 */
class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws for an index outside items; the key sees the item at i.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
