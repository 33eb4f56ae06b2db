/*
 * Renders the "Recently watched" side-list entry as a composable lazy-list item. The row is shown
 * as selected while selectedGenre holds "__recent__", and its right side shows the size of the
 * recentIds list. A click runs selectAll, which saves "__recent__" and closes the menu.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.draviria.app.data.Repository
import com.draviria.app.data.ServerEntry

private class RecentItem(private val enterWith: (String) -> Modifier, private val active: State<ServerEntry?>, private val repo: Repository, private val closeMenu: () -> Unit, private val selectedGenre: MutableState<String>, private val recentIds: MutableState<List<String>>, private val focusFirstPending: MutableState<Boolean>) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        run {
            val selected = selectedGenre.value == "__recent__"
            val modifier = enterWith("__recent__")
            // Counts list entries, so any duplicate ids in recentIds are each counted. A list of
            // four ids shows "4".
            val right = recentIds.value.size.toString()
            com.draviria.app.ui.SideListItem(label = "Recently watched", selected = selected, onClick = { selectAll(closeMenu, selectedGenre, focusFirstPending, active, repo) }, modifier = modifier, right = right)
        }
    }

    /**
     * Selects "__recent__". It sets the selected-genre and focus-pending states, passes the choice
     * to setLastGenre only when a server is active, and then calls closeMenu.
     */
    private fun selectAll(closeMenu: () -> Unit, selectedGenre: MutableState<String>, focusFirstPending: MutableState<Boolean>, active: State<ServerEntry?>, repo: Repository) {
        selectedGenre.value = "__recent__"
        focusFirstPending.value = true
        active.value?.let { repo.prefs.setLastGenre(it.id, "__recent__") }
        closeMenu()
    }
}
