/*
 * Turns a content type function written per item into one looked up by grid index.
 */
package com.draviria.app.ui.screens

internal class SearchGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
