package com.draviria.app.portal

/**
 * One page of a longer list.
 */
data class PagedResult<T>(
    val items: List<T>,
    val totalItems: Int,
    val pageSize: Int,
    val page: Int,
) {
    val hasMore: Boolean get() = page * pageSize < totalItems
}
