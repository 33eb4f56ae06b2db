package com.draviria.app.ui.screens

import com.draviria.app.portal.PortalItem

// Maps a list index to the item key for the episode list's itemsIndexed call.
class EpisodeKeyLambda(
    private val key: (Int, PortalItem) -> Any,
    private val items: List<PortalItem>,
) : (Int) -> Any {
    /**
     * Throws if index is outside items, and keys must stay unique across the list.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
