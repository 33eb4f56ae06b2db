package com.draviria.app.ui.screens

/**
 * `contentType` lambda for `itemsIndexed`. Every item gets the null content
 * type.
 */
class ItemsIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The item is looked up, so an out-of-range index still throws.
        items[i]
        // Returning null puts every item in one shared content type.
        return null
    }
}
