/*
 * Maps a list position to the key of the day offset stored at that position.
 */
package com.draviria.app.ui.screens

class DayStripKey(
    private val key: (Int) -> Any,
    private val items: List<Int>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
