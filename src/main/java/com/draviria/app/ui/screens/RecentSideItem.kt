/*
 * Renders the Recently watched row of the genre side list, highlighted while the selected group
 * holds the "__recent__" marker.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.draviria.app.data.Repository
import com.draviria.app.data.ServerEntry
import com.draviria.app.ui.SideListItem

/**
 * The "Recently watched" entry of the genre list, showing the number of recent channels.
 */
@Composable
fun LazyItemScope.RecentSideItem(
    active: State<ServerEntry?>,
    repo: Repository,
    closeMenu: () -> Unit,
    enterGrid: Modifier,
    selectedGroup: MutableState<String?>,
    recentIds: MutableState<List<String>>,
) {
    val sel = selectedGroup.value == "__recent__"
    // Counts list entries, so an id listed twice counts twice.
    val count = recentIds.value.size.toString()
    // On click it selects the marker, saves it as the last genre only when an active server
    // exists, then calls closeMenu; remembered until active, repo or closeMenu change.
    val handler = remember(active, repo, closeMenu) {
        { selectedGroup.value = "__recent__"; active.value?.let { repo.prefs.setLastGenre(it.id, "__recent__") }; closeMenu() }
    }
    SideListItem("Recently watched", sel, handler, enterGrid, count)
}
