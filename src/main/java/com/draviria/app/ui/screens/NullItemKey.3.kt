package com.draviria.app.ui.screens

// Default lookup for lazy list items: every item maps to null.
private object NullItemKey : (Any?) -> Any? {
    /**
     * Stateless, so one shared object serves every list, and null input also gives null.
     */
    override fun invoke(it: Any?): Any? = null
}
