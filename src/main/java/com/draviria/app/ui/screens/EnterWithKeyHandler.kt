/*
 * A key listener that selects a genre when D-pad right is pressed on it. It updates the shared
 * selected-genre and focus-pending states and passes the genre to setLastGenre for the active
 * server.
 */
package com.draviria.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.draviria.app.data.Repository
import com.draviria.app.data.ServerEntry

private class EnterWithKeyHandler(private val genreId: String, private val selectedGenre: MutableState<String>, private val focusFirstPending: MutableState<Boolean>, private val active: State<ServerEntry?>, private val repo: Repository) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean {
        // D-pad right selects the genre; the event is never consumed so focus can still move
        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight && event.nativeKeyEvent.repeatCount == 0) {
            selectedGenre.value = genreId
            focusFirstPending.value = true
            active.value?.let { repo.prefs.setLastGenre(it.id, genreId) }
        }
        return false
    }
}
