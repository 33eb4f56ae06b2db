/*
 * Maps an index to its item's key via the wrapped key function; an index outside items throws.
 */
package com.draviria.app.player

import kotlin.jvm.functions.Function1

private class ChannelGuideKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
