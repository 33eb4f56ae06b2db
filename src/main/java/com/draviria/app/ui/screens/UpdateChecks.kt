package com.draviria.app.ui.screens

import android.content.Context

import com.draviria.app.update.UpdateManager
import com.draviria.app.update.UpdateState

/** Ask whether there is a newer version. Shows what is found but installs nothing. */
internal suspend fun checkForUpdates(context: Context) {
    // The earlier failure is reset before asking again, so an old error doesn't outlive this
    // check.
    UpdateManager.clearFailure()
    UpdateManager.check(context, false)
}

/** Fetch the offered release. */
internal suspend fun downloadUpdate(context: Context, available: UpdateState.Available) {
    UpdateManager.download(context, available.release)
}
