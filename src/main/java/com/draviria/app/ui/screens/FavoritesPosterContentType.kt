package com.draviria.app.ui.screens

/**
 * Content type for each index; every poster card has the null content type.
 */
private fun favoritesPosterContentType(items: List<RowItem>) = { index: Int ->
    items[index]
    null
}
