package com.draviria.app.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/** Scroll the guide grid by [minutes] of programme time. */
suspend fun scrollGuideByMinutes(scroll: ScrollState, density: Density, minutes: Int) {
    // Any failure of the scroll, cancellation included, is dropped here and never reaches the
    // caller.
    runCatching {
        // Negative minutes scroll backwards; the distance grows linearly with minutes.
        val px = with(density) { (MINUTE_WIDTH * minutes).toPx() }
        scroll.animateScrollBy(px)
    }
}
