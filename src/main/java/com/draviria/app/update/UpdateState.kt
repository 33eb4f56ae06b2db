/*
 * Models the update flow as a closed set of states, where Available, Downloading and Ready carry
 * their Release.
 */
package com.draviria.app.update

import java.io.File

sealed class UpdateState {
    object Idle : UpdateState()
    object Checking : UpdateState()
    object UpToDate : UpdateState()
    data class Available(val release: Release) : UpdateState()
    data class Downloading(val release: Release, val percent: Int) : UpdateState()
    /**
     * Ready pairs the release with its local file.
     */
    data class Ready(val release: Release, val file: File) : UpdateState()
    data class Failed(val reason: String) : UpdateState()
}
