package com.draviria.app.portal

/**
 * Filter and sort options for the catalogue.
 */
data class CatalogueFilter(
    val genre: String? = null,
    val decade: Int? = null,
    val sortBy: String = "added",
) {
    /**
     * True only when every field still holds its constructor default.
     */
    val isDefault: Boolean get() = genre == null && decade == null && sortBy == "added"
}
