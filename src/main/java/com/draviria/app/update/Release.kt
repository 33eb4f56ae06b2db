/*
 * Describes one offered app build: version, download URL, notes, checksum, size and required flag.
 */
package com.draviria.app.update

data class Release(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val notes: String,
    val sha256: String,
    val sizeBytes: Long,
    val required: Boolean,
)
