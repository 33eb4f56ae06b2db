/*
 * Renders the "All channels" side-list entry as a composable lazy-list item. The invoke draws the
 * row, shown as selected while the shared genre state holds "__all__", with the size of
 * everydayChannels on the right. A click runs selectAll, which writes "__all__" into
 * selectedGenre, raises focusFirstPending, passes the choice to setLastGenre for the active server
 * and then calls closeMenu.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.draviria.app.data.Repository
import com.draviria.app.data.ServerEntry
import com.draviria.app.portal.Channel

private class AllChannelsItem(private val enterWith: (String) -> Modifier, private val everydayChannels: List<Channel>, private val active: State<ServerEntry?>, private val repo: Repository, private val closeMenu: () -> Unit, private val selectedGenre: MutableState<String>, private val focusFirstPending: MutableState<Boolean>) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        run {
            val selected = selectedGenre.value == "__all__"
            val modifier = enterWith("__all__")
            com.draviria.app.ui.SideListItem(label = "All channels", selected = selected, onClick = { selectAll(closeMenu, selectedGenre, focusFirstPending, active, repo) }, modifier = modifier, right = everydayChannels.size.toString())
        }
    }

    private fun selectAll(closeMenu: () -> Unit, selectedGenre: MutableState<String>, focusFirstPending: MutableState<Boolean>, active: State<ServerEntry?>, repo: Repository) {
        selectedGenre.value = "__all__"
        focusFirstPending.value = true
        // Skipped when no server is active, so the choice then lives only in the in-memory states
        // and is not written to prefs.
        active.value?.let { repo.prefs.setLastGenre(it.id, "__all__") }
        closeMenu()
    }
}
