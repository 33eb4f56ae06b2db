/*
 * Maps a list position to the content type of the day offset stored at that position.
 */
package com.draviria.app.ui.screens

class DayStripContentType(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
