package com.draviria.app.ui.screens

import com.draviria.app.portal.Channel

internal class GuideAtAGlanceItemType(
    private val items: List<Channel>,
) : (Int) -> Any? {
    /**
     * Every row reports the same content type, but the lookup still throws for an index outside
     * items.
     */
    override operator fun invoke(p1: Int): Any? {
        items[p1]
        return null
    }
}
