/*
 * Resolves a grid key by index by passing items[index] to key.
 */
package com.draviria.app.ui.screens

internal class SearchGridKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
