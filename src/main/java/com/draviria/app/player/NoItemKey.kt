/*
 * Returns null for every item, whatever its value.
 */
package com.draviria.app.player

internal object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
