/*
 * Holds eleven grid values so the object can be called like a composable body; each call hands
 * them, unchanged and in the same order, to browseCommonLambda.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class BrowseCommonKtExternalSyntheticLambda5(
    private val items: List<*>,
    private val selected: Set<*>,
    private val onOpen: (Any?) -> Any?,
    private val onLongClick: (Any?) -> Any?,
    private val enabled: Boolean,
    private val onLoadMore: () -> Any?,
    private val modifier: Modifier,
    private val state: LazyGridState,
    private val onFocused: (Any?) -> Any?,
    private val columns: Int,
    private val spacing: Int,
    ) : Function2<Composer?, Int, Any?> {
  /**
   * The nullable Composer and the changed Int are passed through as the last two arguments, after
   * columns and spacing.
   */
  override operator fun invoke(composer: Composer?, changed: Int): Any? =
      browseCommonLambda(items, selected, onOpen, onLongClick, enabled, onLoadMore, modifier, state, onFocused, columns, spacing, composer, changed)
}
