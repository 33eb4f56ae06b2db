/*
 * Requests focus only when wanted, then clears the pending marker to -1.
 */
package com.draviria.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester

fun requestPendingFocus(
  wanted: Boolean,
  requester: FocusRequester,
  pending: MutableIntState,
  ) {
  if (wanted) {
    // runCatching discards any failure from requestFocus, so pending is still reset to -1 even if
    // focus was not taken.
    runCatching { requester.requestFocus() }
    pending.intValue = -1
  }
}
