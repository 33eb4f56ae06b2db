/*
 * Jumps the guide scroll without animation to the same minute target that panGuide uses for
 * direction 0.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.times
import kotlinx.coroutines.delay

suspend fun scrollToNow(
    today: Boolean,
    now: Long,
    dayStart: Long,
    density: Density,
    scroll: ScrollState,
) {
    val minutes = if (today) (((now - dayStart) / 60000).toInt() - 30).coerceAtLeast(0) else 18 * 60
    val target = with(density) { (minutes * MINUTE_WIDTH).roundToPx() }
    var waited = 0
    // Polls for up to 600 ms in 50 ms steps until the content can scroll, because scrollTo clamps
    // its target to maxValue.
    while (scroll.maxValue <= 0 && waited < 600) {
        delay(50)
        waited += 50
    }
    runCatching { scroll.scrollTo(target) }
}
