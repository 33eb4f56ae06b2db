/*
 * Turns a span function that needs the item into the index-only form a lazy grid span takes,
 * looking up the item first.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class MediaGridItemsSpan(
    private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
    private val items: List<Any?>,
    ) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  /**
   * For idx 3 this calls span(scope, 3, items[3]); an index past the end throws instead.
   */
  override operator fun invoke(scope: LazyGridItemSpanScope, idx: Int): GridItemSpan = span(scope, idx, items[idx])
}
