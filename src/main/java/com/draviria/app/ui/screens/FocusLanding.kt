package com.draviria.app.ui.screens

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/** Waits briefly, then requests focus on [first] (ignoring failures) and calls [onLanded]. */
internal suspend fun landFocusAfterDelay(
    landOnFirst: Boolean,
    onLanded: () -> Unit,
    first: FocusRequester,
) {
  // When false, focus is not requested and onLanded is never called.
  if (!landOnFirst) return
  delay(120)
  // A failed request is swallowed, so onLanded still runs.
  runCatching { first.requestFocus() }
  onLanded()
}
