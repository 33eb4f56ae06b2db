/*
 * Content-type lookup that returns null for every in-range index.
 */
package com.draviria.app.player

internal class ChannelIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
