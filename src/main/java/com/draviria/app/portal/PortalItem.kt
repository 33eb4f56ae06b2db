package com.draviria.app.portal

/**
 * One entry of a film or series catalogue: a film, a series, a season or an episode.
 * [seriesNumbers] holds a season's number, or an episode's; [isSeries] marks an entry that opens
 * into seasons or episodes rather than playing.
 */
data class PortalItem(
    val id: String,
    val cmd: String,
    val name: String,
    val poster: String? = null,
    val year: String? = null,
    val genre: String? = null,
    val duration: String? = null,
    val rating: String? = null,
    val description: String? = null,
    val director: String? = null,
    val actors: String? = null,
    val isSeries: Boolean = false,
    val categoryId: String? = null,
    val seriesNumbers: List<Int> = emptyList(),
    val addedAt: Long? = null,
    val videoId: String? = null,
    val adult: Boolean = false,
    val streamUrl: String = "",
)
