package com.draviria.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.draviria.app.data.Repository
import com.draviria.app.data.ServerEntry
import com.draviria.app.portal.Channel
import com.draviria.app.ui.SideListItem

/**
 * The "All channels" entry of the genre list. Its count leaves out adult channels
 * unless [adultUnlocked] is set.
 */
@Composable
fun LazyItemScope.AllChannelsSideItem(
    active: State<ServerEntry?>,
    repo: Repository,
    closeMenu: () -> Unit,
    enterGrid: Modifier,
    selectedGroup: MutableState<String?>,
    allChannels: MutableState<List<Channel>>,
    adultUnlocked: Boolean,
) {
    // "__all__" is a reserved group id. It must match the value the handler stores and persists.
    val sel = selectedGroup.value == "__all__"
    // Example: 10 channels with 3 adult gives "7" while locked and "10" once unlocked.
    val count = allChannels.value.count { adultUnlocked || !it.adult }.toString()
    // Selects the group, remembers it for the active server and closes the menu.
    val handler = remember(active, repo, closeMenu) {
        { selectedGroup.value = "__all__"; active.value?.let { repo.prefs.setLastGenre(it.id, "__all__") }; closeMenu() }
    }
    // The count is passed as text, already formatted.
    SideListItem("All channels", sel, handler, enterGrid, count)
}
