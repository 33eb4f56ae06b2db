package com.draviria.app.record

/**
 * Snapshot of the background recording for the UI.
 */
data class RecordingStatus(
    val active: Boolean = false,
    val title: String = "",
    val fileName: String = "",
    val bytes: Long = 0,
    val message: String? = null,
)
