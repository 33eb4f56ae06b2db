/*
 * Turns a per-item content-type function into a lookup by list position.
 */
package com.draviria.app.player

private class ItemContentTypeOf(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items makes the list lookup throw.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
