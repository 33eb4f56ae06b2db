/*
 * Maps a list index to its item, then applies the given content-type function.
 */
package com.draviria.app.ui.screens

class DayGuideItemContentType(
    private val contentType: Function1<Int, Any?>,
    private val items: List<Int>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
