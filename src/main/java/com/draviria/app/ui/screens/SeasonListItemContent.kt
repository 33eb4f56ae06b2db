/*
 * Renders one row of the season list as a SideListItem, taking the season at the given index from
 * items. The row compares ids with the selected season to mark itself selected, and only then
 * attaches the shared FocusRequester, so a focus request lands on the selected row. Focus and
 * right-arrow handling go to SeasonFocusListener and SeasonKeyHandler, which write restingOn and
 * landOnFirstEpisode.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import com.draviria.app.portal.PortalItem
import com.draviria.app.ui.SideListItem

private class SeasonListItemContent(
    private val items: List<PortalItem>,
    private val selectedSeason: PortalItem?,
    private val seasonFocus: FocusRequester,
    private val restingOn: MutableState<PortalItem?>,
    private val onSelectSeason: (PortalItem) -> Unit,
    private val landOnFirstEpisode: MutableState<Boolean>,
) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val season = items[index]
        // Compares by id, so another instance of the same season still counts as selected, and a
        // null selection selects no row.
        val selected = selectedSeason?.id == season.id
        // Number of entries in seriesNumbers as subtitle; none when the list is empty.
        val seasonNumber = season.seriesNumbers.size.takeIf { count -> count > 0 }
            ?.let { count -> count.toString() }
        SideListItem(
            title = season.name,
            selected = selected,
            onClick = { onSelectSeason(season) },
            modifier = Modifier
                .then(
                    if (selected) {
                        Modifier.focusRequester(seasonFocus)
                    } else {
                        Modifier
                    }
                )
                .onFocusChanged(
                    remember(restingOn, season) {
                        SeasonFocusListener(season, restingOn)
                    }
                )
                // Moving right selects the season and puts the cursor on its first episode.
                .onPreviewKeyEvent(
                    remember(onSelectSeason, season, landOnFirstEpisode) {
                        SeasonKeyHandler(onSelectSeason, season, landOnFirstEpisode)
                    }
                ),
            subtitle = seasonNumber,
        )
    }
}
