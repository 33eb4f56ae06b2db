/*
 * Describes one planned recording of a channel on a line between two instants, with a status
 * string from the companion's constants.
 */
package com.draviria.app.data

/** Ein geplanter Sendungs-Mitschnitt */
data class ScheduledRecording(
    val id: Long = 0,
    val serverId: Long,
    val channelId: String,
    val channelName: String,
    val cmd: String,
    val title: String,
    val startMillis: Long,
    val stopMillis: Long,
    val status: String = STATUS_SCHEDULED,
    val note: String? = null,
) {
    /**
     * Zero, not negative, when stop precedes start.
     */
    val durationMs: Long get() = (stopMillis - startMillis).coerceAtLeast(0)
    /**
     * Done and failed recordings are no longer pending.
     */
    val isPending: Boolean get() = status == STATUS_SCHEDULED || status == STATUS_RECORDING

    companion object {
        const val STATUS_SCHEDULED = "scheduled"
        const val STATUS_RECORDING = "recording"
        const val STATUS_DONE = "done"
        const val STATUS_FAILED = "failed"
    }
}
