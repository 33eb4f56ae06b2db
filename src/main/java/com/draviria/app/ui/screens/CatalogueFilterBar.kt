/*
 * Renders a catalogue filter bar with an optional genre chip row, then one row holding decade
 * chips followed by sort chips. The bar keeps no state of its own. Every chip click builds a
 * changed copy of the current CatalogueFilter and passes it to onChange, so the caller must store
 * it and pass it back before the new selection shows. Genre and decade chips toggle, while sort
 * chips only set a key.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.draviria.app.portal.CatalogueFacets
import com.draviria.app.portal.CatalogueFilter
import com.draviria.app.portal.decadeLabel
import com.draviria.app.portal.oldestDecade
import com.draviria.app.ui.theme.focusHighlight
import kotlin.Int.Companion.MIN_VALUE

/** Genre + decade chip rows and a sort chip row. */
@Composable
fun CatalogueFilterBar(
    facets: CatalogueFacets,
    filter: CatalogueFilter,
    onChange: (CatalogueFilter) -> Unit,
) {
    // Computed once per composition and shared by every decade label. If it is Int.MIN_VALUE, the
    // labels get 0 as the reference instead.
    val oldest = oldestDecade(facets)
    Column {
        // Genre row (only when there are genres)
        if (facets.genres.isNotEmpty()) {
            LazyRow(
                modifier = Modifier.padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    // "All genres" counts as selected exactly when no genre is set. It clears the
                    // genre only, leaving decade and sort unchanged.
                    FilterChip("All genres", filter.genre == null) {
                        onChange(filter.copy(genre = null))
                    }
                }
                items(facets.genres) { genre ->
                    FilterChip(genre, filter.genre == genre) {
                        // Tapping the selected genre clears it. With "Jazz" selected, tapping Jazz
                        // sets genre to null, while tapping Rock sets it to Rock.
                        onChange(filter.copy(genre = if (filter.genre == genre) null else genre))
                    }
                }
            }
        }

        // Decade + sort row
        LazyRow(
            modifier = Modifier.padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (facets.decades.isNotEmpty()) {
                item {
                    FilterChip("All years", filter.decade == null) {
                        onChange(filter.copy(decade = null))
                    }
                }
                items(facets.decades) { decade ->
                    FilterChip(
                        decadeLabel(decade, if (oldest == MIN_VALUE) 0 else oldest),
                        filter.decade == decade,
                    ) {
                        // Toggles the same way as genres, so tapping the active decade returns to
                        // "All years".
                        onChange(
                            filter.copy(decade = if (filter.decade == decade) null else decade),
                        )
                    }
                }
                // The divider appears only when decade chips are shown, separating them from the
                // sort chips.
                item { ChipDivider() }
            }
            // Sort chips always render, so this row is never empty. Tapping the active sort keeps
            // it, and this bar offers no way back to an unsorted state.
            items(sortOptions(facets)) { (key, label) ->
                FilterChip(label, filter.sortBy == key) {
                    onChange(filter.copy(sortBy = key))
                }
            }
        }
    }
}

/** Sort options shown in the chip row. `added` only appears when the catalogue has it. */
private fun sortOptions(facets: CatalogueFacets): List<Pair<String, String>> = buildList {
    // The first string of each pair is the key stored in filter.sortBy, and the second is the chip
    // text. "added" leads the list only when the catalogue has added dates.
    if (facets.hasAddedDates) add("added" to "Recently added")
    add("released" to "Newest first")
    add("rating" to "Top rated")
    add("name" to "A–Z")
}

@Composable
private fun FilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    val bg = if (selected) Color.White else Color(0x22FFFFFF)
    // Selected chips are white with dark text, and unselected ones have a translucent white fill
    // with white text. focusHighlight gets the same 18.dp rounded shape as the Surface.
    Surface(
        shape = shape,
        color = bg,
        modifier = Modifier
            .focusHighlight(RoundedCornerShape(18.dp))
            .clickable(onClick = onClick),
    ) {
        val fg = if (selected) Color(0xFF0B0F14) else Color.White
        Text(
            label,
            style = MaterialTheme.typography.labelLarge,
            color = fg,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        )
    }
}

@Composable
private fun ChipDivider() {
    // A plain, non-clickable dot that only serves as a visual separator.
    Text(
        "·",
        style = MaterialTheme.typography.labelLarge,
        color = Color(0xFF44566A),
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 8.dp),
    )
}
