/*
 * Builds each row's key by handing the index and the Channel at that index to key.
 */
package com.draviria.app.ui.screens

import com.draviria.app.portal.Channel

private class GuideItemKey(
    private val items: List<Channel>,
    private val key: (Int, Channel) -> Any,
) : (Int) -> Any {
    override fun invoke(it: Int): Any = key(it, items[it])
}
