/*
 * Selects its season on a right-arrow press and sets landOnFirstEpisode, without consuming the
 * event.
 */
package com.draviria.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.draviria.app.portal.PortalItem

internal class SeasonKeyHandler(
    private val onSelectSeason: (PortalItem) -> Unit,
    private val season: PortalItem,
    private val landOnFirstEpisode: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val key = event.nativeKeyEvent
        // Only a fresh KeyDown counts, because repeatCount 0 skips the auto-repeats sent while the
        // key is held.
        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight &&
            key.repeatCount == 0
        ) {
            onSelectSeason(season)
            landOnFirstEpisode.value = true
        }
        // Returning false lets the key continue to later handlers and normal focus movement.
        return false
    }
}
