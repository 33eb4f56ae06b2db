package com.draviria.app.player

/**
 * Key function that returns null for every item, whatever it receives.
 */
private object NoItemKey : (Any) -> Any? {
    override fun invoke(p1: Any): Any? = null
}
