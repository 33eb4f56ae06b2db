/*
 * A content type function that ignores its item and always returns null.
 */
package com.draviria.app.ui.screens

internal object SearchNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
