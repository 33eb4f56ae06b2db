/*
 * Turns the media browser's state holders into a BoxScope content lambda that draws MediaGrid.
 * Values are read when the lambda runs, so the grid shows the current items, favourites and
 * loading flag. Changes go back through the same MutableState objects, which are shared with
 * toggleFavourite and loadMore.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.draviria.app.data.FavoriteKind
import com.draviria.app.data.Repository
import com.draviria.app.data.ResumeEntry
import com.draviria.app.portal.CatalogueFilter
import com.draviria.app.portal.PortalItem
import kotlinx.coroutines.CoroutineScope

/**
 * Tapping an item only stores it in detail, while favourite toggling and paging are handed on with
 * the same holders. Progress is looked up under "movie:" plus the id, so item 42 reads key
 * "movie:42". A missing entry, or series mode, gives 0f.
 */
private fun mediaBrowserGridContent(
    scope: CoroutineScope,
    repo: Repository,
    favKind: FavoriteKind,
    series: Boolean,
    items: MutableState<List<PortalItem>>,
    favourites: MutableState<Set<String>>,
    loadingMore: MutableState<Boolean>,
    detail: MutableState<PortalItem?>,
    hasMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    page: MutableState<Int>,
    selectedCategory: MutableState<String>,
    debouncedQuery: MutableState<String>,
    filter: MutableState<CatalogueFilter>,
    resumeMap: MutableState<Map<String, ResumeEntry>>,
): @Composable BoxScope.() -> Unit = {
    MediaGrid(
        items = items.value,
        favourites = favourites.value,
        onItemClick = { item -> detail.value = item },
        onFavouriteToggle = { item ->
            toggleFavourite(scope, repo, favKind, favourites, item)
        },
        loadingMore = loadingMore.value,
        onLoadMore = {
            loadMore(
                scope, loadingMore, hasMore, loading, page, selectedCategory,
                series, repo, debouncedQuery, filter, items,
            )
        },
        progressFor = { item ->
            // Resume progress is only tracked for movies.
            if (series) 0f else resumeMap.value["movie:${item.id}"]?.progress ?: 0f
        },
    )
}
