/*
 * A key function that returns null for every item it is given.
 */
package com.draviria.app.ui.screens

object MediaBrowserNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
