package com.draviria.app.record

import java.io.File

/** A place the app may write a recording. */
data class StorageTarget(
    val id: String,
    val label: String,
    val dir: File,
    /** True for removable storage. */
    val removable: Boolean,
    val freeBytes: Long,
    val totalBytes: Long,
)
