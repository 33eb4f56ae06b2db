/*
 * Handles a click on one genre row: a shut genre opens the PIN prompt via pinPromptFor, any other
 * is selected by id, saved for the active server and closes the menu.
 */
package com.draviria.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.draviria.app.data.Repository
import com.draviria.app.data.ServerEntry
import com.draviria.app.portal.Genre

/** Per-genre click handler: asks for the PIN when the genre is shut, selects + persists otherwise. */
class GenreClick(
    private val shut: Boolean,
    private val genre: Genre,
    private val closeMenu: () -> Unit,
    private val pinPromptFor: MutableState<Genre?>,
    private val selectedGroup: MutableState<String?>,
    private val active: State<ServerEntry?>,
    private val repo: Repository,
) : () -> Unit {
    override fun invoke() {
        // A shut genre leaves the selection and menu untouched.
        if (shut) { pinPromptFor.value = genre }
        else { selectedGroup.value = genre.id; active.value?.let { repo.prefs.setLastGenre(it.id, genre.id) }; closeMenu() }
    }
}
