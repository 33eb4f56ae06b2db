package com.draviria.app.ui.screens

// Maps a list index to the key of the item at that index.
class ServersItemsKey(
    private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * Index must be within items; List.get throws IndexOutOfBoundsException otherwise.
     */
    override fun invoke(index: Int): Any =
        key(items.get(index))
}
