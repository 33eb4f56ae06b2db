/*
 * Returns null as every row's content type; reading items still throws for an out-of-range index.
 */
package com.draviria.app.ui.screens

import com.draviria.app.portal.Channel

private class GuideContentType(private val items: List<Channel>) : (Int) -> Any? {
    override fun invoke(it: Int): Any? {
        items[it]
        return null
    }
}
