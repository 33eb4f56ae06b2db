/*
 * Binds one PortalItem to onOpen, giving the grid a no-argument action that opens that item.
 */
package com.draviria.app.ui.screens

import com.draviria.app.portal.PortalItem

class MediaGridPendingFocusAction(
    private val onOpen: (PortalItem) -> Unit,
    private val item: PortalItem,
    ) : Function0<Unit> {
  override operator fun invoke() {
    onOpen(item)
  }
}
