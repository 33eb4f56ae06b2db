package com.draviria.app.ui.screens

import com.draviria.app.portal.PortalItem

// Default content type for the episode list: always null.
class EpisodeContentTypeLambda(private val items: List<PortalItem>) : (Int) -> Any? {
    /**
     * The index is still read, so an out-of-range index throws even though the result is always
     * null.
     */
    override fun invoke(index: Int): Any? = items[index].run { null }
}
