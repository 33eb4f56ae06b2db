package com.draviria.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.draviria.app.data.Repository
import com.draviria.app.data.ServerEntry
import com.draviria.app.portal.Genre
import com.draviria.app.ui.SideListItem

/** The per-item row for the genre column: title (with a lock when adult content is
 *  still locked), selection state and channel count badge. */
internal class GuideGenreItem(
    private val items: List<Genre>,
    private val adultUnlocked: Boolean,
    private val channelCounts: Map<String, Int>,
    private val active: State<ServerEntry?>,
    private val repo: Repository,
    private val closeMenu: () -> Unit,
    private val enterGrid: Modifier,
    private val selectedGroup: MutableState<String?>,
    private val pinPromptFor: MutableState<Genre?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items, or this throws.
        val g = items[index]
        // Only adult genres lock, and only until adult content is unlocked.
        val adultLocked = g.adult && !adultUnlocked
        val groupText = if (adultLocked) "${g.title}  🔒" else g.title
        val selected = selectedGroup.value == g.id
        // Channel count badge; hidden when the genre has no entry or a count of zero.
        val count = channelCounts[g.id]?.takeIf { it > 0 }?.toString()
        // The click action is rebuilt only when one of these keys changes, so recomposing for
        // selection or count alone reuses it.
        val onClick = remember(adultLocked, g, active, repo, closeMenu) {
            GenreClick(adultLocked, g, closeMenu, pinPromptFor, selectedGroup, active, repo)
        }
        SideListItem(
            groupText,
            selected,
            onClick,
            enterGrid,
            count,
        )
    }
}
