package com.draviria.app.ui.screens

import androidx.compose.ui.focus.FocusState

/** Reports [position] when the poster gains focus. */
private fun posterFocusListener(onFocused: (Int) -> Unit, position: Int) = {
    focusState: FocusState ->
    if (focusState.isFocused) onFocused(position)
    Unit
}
