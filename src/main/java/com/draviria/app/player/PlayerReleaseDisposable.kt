/*
 * Final cleanup when the local playback effect leaves: save the resume point, stop any active
 * recording, release exo and clear the key handler.
 */
package com.draviria.app.player

import android.content.Context
import android.view.KeyEvent
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.draviria.app.data.Repository
import com.draviria.app.record.RecordingController
import com.draviria.app.record.RecordingService

internal class PlayerReleaseDisposable(
    private val context: Context,
    private val exo: ExoPlayer,
    private val onRegisterKeyHandler: (((KeyEvent) -> Boolean)?) -> Unit,
    private val currentRef: State<PlayableItem>,
    private val activePlayerRef: State<Player>,
    private val repo: Repository,
) : DisposableEffectResult {
    override fun dispose() {
        // Runs first, so anything it reads from the active player is read before exo is released.
        storeResume(currentRef, activePlayerRef, repo)
        if (RecordingController.isActive) {
            RecordingService.stop(context)
        }
        exo.release()
        // Passing null unregisters the handler that was set while playing.
        onRegisterKeyHandler(null)
    }
}
