package com.draviria.app.portal

/** One genre of live channels. */
data class Genre(val id: String, val title: String, val adult: Boolean = false)
