/*
 * Maps every index to a null content type; an out-of-range index throws from the list lookup
 * first.
 */
package com.draviria.app.ui.screens

class MediaGridItemsContentType(
    private val items: List<Any?>,
    ) : (Int) -> Any? {
  override operator fun invoke(idx: Int): Any? {
    items[idx]
    return null
  }
}
