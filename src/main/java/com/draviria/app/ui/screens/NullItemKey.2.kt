package com.draviria.app.ui.screens

/**
 * Returns null for every item, whatever its value.
 */
internal object NullItemKey : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?): Nothing? = null
}
