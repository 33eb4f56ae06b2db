package com.draviria.app.portal

/**
 * Available values for the catalogue filter.
 */
data class CatalogueFacets(
    val genres: List<String> = emptyList(),
    val decades: List<Int> = emptyList(),
    val hasAddedDates: Boolean = false,
)
