/*
 * A click action for a single genre row. It always selects and saves the genre, then asks for a
 * PIN when the genre is locked, and finally closes the menu.
 */
package com.draviria.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.draviria.app.data.Repository
import com.draviria.app.data.ServerEntry
import com.draviria.app.portal.Genre

private class GenreSelectAction(private val genre: Genre, private val locked: Boolean, private val closeMenu: () -> Unit, private val selectedGenre: MutableState<String>, private val focusFirstPending: MutableState<Boolean>, private val active: State<ServerEntry?>, private val repo: Repository, private val pinPromptFor: MutableState<Genre?>) : Function0<Unit> {
    override fun invoke() {
        selectedGenre.value = genre.id
        focusFirstPending.value = true
        active.value?.let { repo.prefs.setLastGenre(it.id, genre.id) }
        // The selection and the prefs write both happen before this line, so a locked genre is
        // already selected and saved while the PIN prompt is pending.
        if (locked) pinPromptFor.value = genre
        closeMenu()
    }
}
