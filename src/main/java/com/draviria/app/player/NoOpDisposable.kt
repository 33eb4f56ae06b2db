/*
 * A disposal result with nothing to clean up when disposed.
 */
package com.draviria.app.player

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
