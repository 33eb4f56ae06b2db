/*
 * Turns a list index into the key of the item at that index.
 */
package com.draviria.app.ui.screens

class DayGuideItemKey(
    private val key: Function1<Int, Any>,
    private val items: List<Int>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
