package com.draviria.app.portal

/** A content category for live, movies or series. */
data class Category(val id: String, val title: String, val adult: Boolean = false)
