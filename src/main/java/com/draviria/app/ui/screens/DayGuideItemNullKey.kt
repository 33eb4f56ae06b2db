/*
 * Returns null for every index, whatever the list holds.
 */
package com.draviria.app.ui.screens

object DayGuideItemNullKey : Function1<Int, Nothing?> {
    override fun invoke(index: Int): Nothing? = null
}
