/*
 * A second disposal result whose dispose does nothing at all.
 */
package com.draviria.app.player

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposable2 : DisposableEffectResult {
    override fun dispose() {}
}
