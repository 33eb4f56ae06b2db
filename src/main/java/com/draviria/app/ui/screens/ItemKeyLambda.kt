/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.draviria.app.ui.screens

class ItemKeyLambda<T>(private val key: (T) -> Any?, private val items: List<T>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // If the index is outside items, this throws an index-out-of-bounds exception.
        return key(items[index])
    }
}
