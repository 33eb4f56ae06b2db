package com.draviria.app.ui.screens

import androidx.compose.runtime.MutableState
import com.draviria.app.data.Repository
import com.draviria.app.data.ServerEntry

internal suspend fun ServerEditSave(
    server: ServerEntry,
    repo: Repository,
    onSaved: () -> Unit,
    testing: MutableState<Boolean>
) {
    // Same auto-detection as the Test button: whatever it points at, save it
    // as what it truly is.
    val detected = detectXtream(server)
    setTesting(testing, false)
    // Saves the detected Xtream entry if there is one, otherwise the entry as given. onSaved runs
    // only after this returns.
    repo.saveServer(detected ?: server)
    onSaved()
}
