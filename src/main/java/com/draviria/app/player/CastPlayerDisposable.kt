/*
 * Tears down a cast player when its effect leaves: detach the session listener, then release.
 */
package com.draviria.app.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.cast.CastPlayer

class CastPlayerDisposable(private val player: CastPlayer) : DisposableEffectResult {
    override fun dispose() {
        // The listener is detached before release.
        player.setSessionAvailabilityListener(null)
        player.release()
    }
}
