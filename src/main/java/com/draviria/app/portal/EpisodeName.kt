package com.draviria.app.portal

/**
 * Identifies one episode by its series, season number and episode number.
 */
data class EpisodeName(val series: String, val season: Int, val episode: Int)
