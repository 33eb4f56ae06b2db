/*
 * Returns null for every index, but the items lookup still throws when the index is out of range.
 */
package com.draviria.app.ui.screens

import com.draviria.app.portal.EpgEntry

class GuideListItemContentType(
    private val items: List<EpgEntry>,
) : Function1<Int, Nothing?> {
    override fun invoke(index: Int): Nothing? { items[index]; return null }
}
