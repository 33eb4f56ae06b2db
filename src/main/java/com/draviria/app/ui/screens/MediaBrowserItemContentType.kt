/*
 * Turns a per-item content-type function into an index-based one by reading items[index].
 */
package com.draviria.app.ui.screens

class MediaBrowserItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
