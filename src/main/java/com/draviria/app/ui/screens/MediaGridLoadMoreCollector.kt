/*
 * Watches emitted positions and asks for more items once a position comes within eight of the end
 * of the current list.
 */
package com.draviria.app.ui.screens

import com.draviria.app.portal.PortalItem
import kotlinx.coroutines.flow.FlowCollector

class MediaGridLoadMoreCollector<T>(
    private val items: List<PortalItem>,
    private val onLoadMore: () -> Unit,
    ) : FlowCollector<Int> {
  override suspend fun emit(value: Int) {
    // With 20 items the threshold is 12, so 12 or above triggers the call. An empty list never
    // does, and each qualifying emission calls onLoadMore again.
    if (items.isNotEmpty() && value >= items.size - 8) onLoadMore()
  }
}
