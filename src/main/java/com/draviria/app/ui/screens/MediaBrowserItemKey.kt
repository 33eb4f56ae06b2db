package com.draviria.app.ui.screens

/**
 * Adapts a per-item key function to a position in items.
 */
class MediaBrowserItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
