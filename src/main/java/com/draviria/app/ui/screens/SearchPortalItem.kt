/*
 * Renders one portal item per grid cell as a full-width poster card with its name, year and
 * poster, and passes the shared detail and detailIsSeries states to its click handler.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.draviria.app.portal.PortalItem
import com.draviria.app.ui.PosterCard

internal class SearchPortalItem(
    private val items: List<PortalItem>,
    private val detail: MutableState<Pair<PortalItem, Boolean>?>,
    private val detailIsSeries: MutableState<Boolean>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // The handler is remembered with item as its only key, so new state objects are not picked
        // up while the item stays the same.
        PosterCard(item.name, item.year, item.poster,
            remember(item) { SearchPosterClick(item, detail, detailIsSeries) },
            Modifier.fillMaxWidth())
    }
}
