/*
 * Holds a saved playback position of one item on one line and derives its progress and whether it
 * counts as finished.
 */
package com.draviria.app.data

import kotlin.ranges.coerceIn

/**
 * Gespeicherte Wiedergabe-Position für Weiterschauen.
 */
data class ResumeEntry(
    val serverId: Long,
    val itemKey: String,
    val name: String,
    val subtitle: String? = null,
    val poster: String? = null,
    val cmd: String = "",
    val episode: Int? = null,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val adult: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis(),
) {
    /**
     * Clamped to 0..1, so 90 000 ms of 60 000 gives 1; zero without a duration.
     */
    val progress: Float get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    /** Faktisch durchgelaufen (in den letzten 2 min) */
    val finished: Boolean get() = durationMs > 0 && positionMs > durationMs - 120_000
}
