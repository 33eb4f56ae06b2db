/*
 * Builds each lazy key from both the index and the entry at that index, using the supplied
 * function.
 */
package com.draviria.app.ui.screens

import com.draviria.app.portal.EpgEntry

class GuideListItemKey(
    private val key: Function2<Int, EpgEntry, Any>,
    private val items: List<EpgEntry>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
