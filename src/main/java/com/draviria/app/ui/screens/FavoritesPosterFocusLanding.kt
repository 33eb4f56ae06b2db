package com.draviria.app.ui.screens

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/**
 * When [wanted], requests focus for the poster and then reports the landing.
 */
private fun posterFocusLanding(wanted: Boolean, requester: FocusRequester, onLanded: () -> Unit): suspend CoroutineScope.() -> Unit =
    {
        if (wanted) {
            // A failed focus request is ignored.
            runCatching { requester.requestFocus() }
            // Runs even if requestFocus threw, so landing is reported whether or not focus moved.
            onLanded()
        }
        Unit
    }
