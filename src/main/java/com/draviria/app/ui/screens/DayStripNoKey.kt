/*
 * Returns null for every index, since its result type allows only null.
 */
package com.draviria.app.ui.screens

class DayStripNoKey : Function1<Int, Nothing?> {
    override fun invoke(index: Int): Nothing? {
        return null
    }
}
