/*
 * Adapts a key function that needs the item to an index-only form by passing idx and items[idx].
 */
package com.draviria.app.ui.screens

class MediaGridItemsKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
    ) : (Int) -> Any {
  override operator fun invoke(idx: Int): Any = key(idx, items[idx])
}
