/*
 * Turns a per-item content-type function into a lookup by list index over items, throwing when the
 * index is out of range.
 */
package com.draviria.app.ui.screens

import com.draviria.app.portal.PortalItem

internal class SeasonItemContentType(
    private val contentType: (portalItem: PortalItem) -> Any?,
    private val items: List<PortalItem>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
