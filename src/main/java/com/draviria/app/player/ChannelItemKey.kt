/*
 * Turns an index into a key by applying key to items[index].
 */
package com.draviria.app.player

internal class ChannelItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
