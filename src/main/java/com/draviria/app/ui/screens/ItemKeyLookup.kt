package com.draviria.app.ui.screens

// Maps a list index to the key of the item at that index.
private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be inside items, or the list access throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
