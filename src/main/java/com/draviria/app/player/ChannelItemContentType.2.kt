package com.draviria.app.player

// Maps an item index to the content type of the item at that index.
class ChannelItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * p1 must be a valid position in items, otherwise this throws.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
