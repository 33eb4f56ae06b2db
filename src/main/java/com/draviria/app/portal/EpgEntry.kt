package com.draviria.app.portal

/**
 * One programme in a guide. Times are epoch milliseconds.
 */
data class EpgEntry(
    val id: String,
    val channelId: String,
    val title: String,
    val description: String?,
    val startMillis: Long,
    val stopMillis: Long,
    val hasArchive: Boolean = false,
) {
    /** Where this programme is up to, clamped to 0..1. */
    fun progressAt(now: Long): Float {
        val length = (stopMillis - startMillis).toFloat()
        // A zero or reversed slot reports no progress instead of dividing by zero.
        if (length <= 0f) return 0f
        return ((now - startMillis) / length).coerceIn(0f, 1f)
    }

    /**
     * The stop time is exclusive, so when one programme ends and the next starts, only the next
     * counts as live.
     */
    fun isLiveAt(now: Long): Boolean = now in startMillis until stopMillis
}
