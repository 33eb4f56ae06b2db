/*
 * A key function that returns null for every item, whatever the item is.
 */
package com.draviria.app.ui.screens

object NullItemKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
