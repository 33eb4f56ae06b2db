package com.draviria.app.ui.screens

// Default content type for list items: none.
object ServersItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Always null, so every item shares one content type.
     */
    override fun invoke(item: Any?): Nothing? =
        null
}
