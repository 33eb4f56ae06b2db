package com.draviria.app.data

/** A user's favorite — a channel, movie or series with its poster, play handle and category. */
data class FavoriteEntry(
    val id: Long = 0,
    val serverId: Long,
    val kind: FavoriteKind,
    /** Provider item id as a string. */
    val itemId: String,
    val name: String,
    val poster: String? = null,
    /** Play handle. */
    val cmd: String = "",
    val categoryId: String? = null,
    val adult: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
)
