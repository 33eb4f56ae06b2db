package com.draviria.app.portal

/** A live channel. */
data class Channel(
    val id: String,
    val name: String,
    val number: String,
    val cmd: String,
    val logo: String?,
    val genreId: String?,
    val adult: Boolean = false,
    val archive: Boolean = false,
    val archiveDays: Int = 0,
)
