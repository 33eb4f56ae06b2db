package com.draviria.app.ui.screens

import com.draviria.app.portal.Channel

internal class GuideAtAGlanceItemKey(
    private val key: (index: Int, item: Channel) -> Any,
    private val items: List<Channel>,
) : (Int) -> Any {
    /**
     * The channel at [index] is handed to key, so an index outside items throws before key runs.
     */
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
