/*
 * Turns a per-item content-type function into an index lookup over items; an index outside items
 * throws.
 */
package com.draviria.app.player

import kotlin.jvm.functions.Function1

private class ChannelGuideContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
