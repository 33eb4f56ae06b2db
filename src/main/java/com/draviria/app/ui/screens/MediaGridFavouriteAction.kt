/*
 * Binds one PortalItem to a toggle callback, so every invocation passes that same item to
 * onToggleFavourite.
 */
package com.draviria.app.ui.screens

import com.draviria.app.portal.PortalItem

class MediaGridFavouriteAction(
    private val onToggleFavourite: (PortalItem) -> Unit,
    private val item: PortalItem,
    ) : Function0<Unit> {
  override operator fun invoke() {
    onToggleFavourite(item)
  }
}
