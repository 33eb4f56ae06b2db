package com.draviria.app.ui.screens

/**
 * Item key for each index, taken from [key] applied to the index and its item.
 */
private fun favoritesPosterItemKey(key: (Int, RowItem) -> Any, items: List<RowItem>) =
    { index: Int -> key(index, items[index]) }
