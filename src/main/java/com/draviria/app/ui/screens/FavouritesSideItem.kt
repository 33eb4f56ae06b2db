/*
 * Renders the Favourites row of the genre side list, highlighted while the selected group holds
 * the "__fav__" marker, with the favourite set's size as its count.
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
 * The "Favourites" entry of the genre list, showing the number of favourites.
 */
@Composable
fun LazyItemScope.FavouritesSideItem(
    active: State<ServerEntry?>,
    repo: Repository,
    closeMenu: () -> Unit,
    enterGrid: Modifier,
    selectedGroup: MutableState<String?>,
    favourites: MutableState<Set<String>>,
) {
    val sel = selectedGroup.value == "__fav__"
    val count = favourites.value.size.toString()
    // Keyed on active, repo and closeMenu, so the click lambda is rebuilt only when one of them
    // changes; with no active server nothing is saved.
    val handler = remember(active, repo, closeMenu) {
        { selectedGroup.value = "__fav__"; active.value?.let { repo.prefs.setLastGenre(it.id, "__fav__") }; closeMenu() }
    }
    SideListItem("Favourites", sel, handler, enterGrid, count)
}
