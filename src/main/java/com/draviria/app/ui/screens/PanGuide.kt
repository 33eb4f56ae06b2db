/*
 * Runs one pan of the guide's shared horizontal scroll for a request pair of sequence number and
 * direction.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.times

suspend fun panGuide(
    panRequest: Pair<Int, Int>,
    today: Boolean,
    now: Long,
    dayStart: Long,
    scroll: ScrollState,
    density: Density,
) {
    val (seq, dir) = panRequest
    // Sequence 0 means no request yet, so nothing moves.
    if (seq == 0) return
    if (dir != 0) {
        // Moves by dir widths of MINUTE_WIDTH, e.g. dir = -1 is one width left; runCatching
        // swallows any failure, cancellation included.
        runCatching { scroll.animateScrollBy(with(density) { (dir * MINUTE_WIDTH).toPx() }) }
    } else {
        // For today: 10 hours past dayStart gives 600 - 30 = 570 minutes, and the first half hour
        // clamps to 0. Other days use 1080.
        val minutes = if (today) (((now - dayStart) / 60000).toInt() - 30).coerceAtLeast(0) else 18 * 60
        runCatching { scroll.animateScrollTo(with(density) { (minutes * MINUTE_WIDTH).roundToPx() }) }
    }
}
