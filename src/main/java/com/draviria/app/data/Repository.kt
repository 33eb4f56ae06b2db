package com.draviria.app.data

/**
 * Lowercased substring match, so "TV-Shows" or "Series 2" both count.
 */
private fun looksLikeSeriesCategory(s: String): Boolean {
    val l = s.lowercase()
    return listOf("tv show", "tvshow", "tv-show", "tv serie", "tv-serie", "tvserie",
        "series", "serier", "serial", "seasons", "sitcom", "episodes")
        .any(l::contains)
}
