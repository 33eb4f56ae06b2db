/*
 * Removes the PlayerListener from the player it was added to when its Compose effect is disposed.
 */
package com.draviria.app.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player

internal class PlayerListenerDisposable(
    private val activePlayer: Player,
    private val listener: PlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        // This must be the same player the listener was added to.
        activePlayer.removeListener(listener)
    }
}
