package com.draviria.app.ui.screens

// Maps a list index to the content type of the item at that index.
class ServersItemsContentType(
    private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Same index rule as the key: out-of-range indices throw from List.get.
     */
    override fun invoke(index: Int): Any? =
        contentType(items.get(index))
}
