/*
 * Builds the live TV side menu as one lazy column: an everyday section, a favourites section, a
 * recent section only when recent ids exist, then one row per visible genre. The sections and
 * genre rows get a modifier from the same factory, keyed by an id, that feeds key events to
 * LiveTvEnterWithKeyHandler together with the selected-genre, focus-first, server and repository
 * state. All shared state arrives as State or MutableState holders, so the sections, key handlers
 * and click handlers write back into the caller's state.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent

import com.draviria.app.data.Repository
import com.draviria.app.data.ServerEntry
import com.draviria.app.portal.Channel
import com.draviria.app.portal.Genre
import com.draviria.app.ui.SideListItem

@Composable
private fun LiveTvScreenMenu(
    activeDelegate: State<ServerEntry>,
    repo: Repository,
    everydayChannels: List<Channel>,
    visibleGenres: List<Genre>,
    adultUnlocked: Boolean,
    channelCounts: Map<String, Int>,
    selectedGenreDelegate: MutableState<String>,
    focusFirstPendingDelegate: MutableState<Boolean>,
    favouritesDelegate: MutableState<Set<String>>,
    recentIdsDelegate: MutableState<List<String>>,
    pinPromptForDelegate: MutableState<Genre?>,
    closeMenu: () -> Unit,
) {
    // Each call builds a new handler bound to the given id, so sections and rows can tag
    // themselves with their own id.
    val enterWith = { id: String ->
        Modifier.onPreviewKeyEvent(
            LiveTvEnterWithKeyHandler(id, selectedGenreDelegate, focusFirstPendingDelegate, activeDelegate, repo)
        )
    }
    LazyColumn {
        item {
            LiveTvScreenEverydaySection(enterWith, everydayChannels, activeDelegate, repo, closeMenu, selectedGenreDelegate, focusFirstPendingDelegate)
        }
        item {
            LiveTvScreenFavouritesSection(enterWith, activeDelegate, repo, closeMenu, selectedGenreDelegate, favouritesDelegate, focusFirstPendingDelegate)
        }
        // When there are no recent ids the recent section is left out entirely, not drawn empty.
        if (getRecentIds(recentIdsDelegate).isNotEmpty()) {
            item {
                LiveTvScreenRecentSection(enterWith, activeDelegate, repo, closeMenu, selectedGenreDelegate, recentIdsDelegate, focusFirstPendingDelegate)
            }
        }
        // Keying by genre id keeps each row's identity stable when the list changes; LazyColumn
        // requires these keys to be unique.
        items(visibleGenres, key = { it.id }) { genre ->
            val locked = isLocked(adultUnlocked, genre)
            // The lock mark only changes the displayed title; the locked flag itself goes to the
            // click handler.
            val title = genre.title.let { if (locked) "$it  🔒" else it }
            val selected = getSelectedGenre(selectedGenreDelegate) == genre.id
            val itemModifier = enterWith(genre.id)
            // A missing or zero count gives no trailing text: 0 shows nothing, 12 shows "12".
            val trailing = channelCounts[genre.id]?.takeIf { it > 0 }?.toString()
            // The click handler receives the locked flag and the PIN prompt state, so locked
            // genres can be routed to a prompt.
            SideListItem(
                title = title,
                selected = selected,
                onClick = LiveTvGenreClick(genre, locked, closeMenu, selectedGenreDelegate, focusFirstPendingDelegate, activeDelegate, repo, pinPromptForDelegate),
                modifier = itemModifier,
                trailing = trailing,
            )
        }
    }
}
