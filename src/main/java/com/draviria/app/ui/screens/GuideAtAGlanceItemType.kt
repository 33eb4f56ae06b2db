/*
 * Every row gets a null content type; indexing items still throws when out of range.
 */
package com.draviria.app.ui.screens

import com.draviria.app.portal.Channel

internal class GuideAtAGlanceItemType(
    private val items: List<Channel>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
