/*
 * Maps an index to its item, then maps that item to a key.
 */
package com.draviria.app.ui.screens

internal class SearchGridKeyAlt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
