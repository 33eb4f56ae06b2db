package com.draviria.app.ui.screens

// Maps a list index to the key of the item at that index.
class ItemKeyFunction(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The index must lie within items, or List.get throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
