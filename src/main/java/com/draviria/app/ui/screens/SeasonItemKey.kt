/*
 * Turns a per-item key function into a lookup by list index, so keys follow the item rather than
 * its position.
 */
package com.draviria.app.ui.screens

import com.draviria.app.portal.PortalItem

internal class SeasonItemKey(
    private val key: (PortalItem) -> Any?,
    private val items: List<PortalItem>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = key.invoke(items[index])
}
