/*
 * Adapts a content type function written per item to a lookup by grid index.
 */
package com.draviria.app.ui.screens

internal class SearchGridContentTypeAlt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
