/*
 * Packages the favorites list data and callbacks into a function object that a lazy list can call
 * with its scope. Each call forwards every stored value unchanged to favoritesLazyListContent.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope

/** Content of the favorites lazy list built from [items]. */
private class FavoritesLazyListContent(
    private val items: List<RowItem>,
    private val flag: Boolean,
    private val position: Int,
    private val onEmpty: () -> Unit,
    private val onSelect: (RowItem) -> Unit,
    private val onRemove: (RowItem) -> Unit,
    private val onMove: (Int) -> Boolean
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Only the scope changes from call to call; the items, flag, position and callbacks are
        // fixed when the object is built.
        favoritesLazyListContent(
            lazyListScope = scope,
            items = items,
            flag = flag,
            position = position,
            onEmpty = onEmpty,
            onSelect = onSelect,
            onRemove = onRemove,
            onMove = onMove
        )
    }
}
