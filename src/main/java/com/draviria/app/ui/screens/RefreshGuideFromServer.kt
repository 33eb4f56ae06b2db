package com.draviria.app.ui.screens

import androidx.compose.runtime.MutableState
import com.draviria.app.data.Repository

/**
 * Pull the store again from the server.
 *
 * Afterwards [refreshing] goes false and [cacheToken] moves whether or not
 * anything new arrived; [refreshMessage] says which it was. A failed download
 * counts as nothing new.
 */
internal suspend fun refreshGuideFromServer(
    repo: Repository,
    refreshing: MutableState<Boolean>,
    cacheToken: MutableState<Int>,
    refreshMessage: MutableState<String?>,
) {
    // A thrown error counts the same as "nothing new".
    val updated = runCatching { repo.refreshStore() }.getOrDefault(false)
    refreshing.value = false
    // This moves even when nothing changed, so anything keyed on it reloads anyway.
    cacheToken.value += 1
    refreshMessage.value = if (updated) {
        "Fetched again from the server."
    } else {
        "The server did not answer with anything new. What is stored is still being used."
    }
}
