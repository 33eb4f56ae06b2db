package com.draviria.app.ui.screens

import androidx.compose.runtime.MutableState

import com.draviria.app.data.Repository

/**
 * Forces a reconnect and a channel refresh, then reports the outcome through
 * [portalFailed] and [portalMessage].
 */
internal suspend fun reconnectPortal(
    repo: Repository,
    portalFailed: MutableState<Boolean>,
    portalMessage: MutableState<String>,
) {
    val result = runCatching {
        repo.connect(force = true)
        val cats = repo.channels(refresh = true)
        "Reconnected. ${cats.size} channels."
    }
    // Both values come from the same result, so the flag and message always describe one attempt.
    portalFailed.value = result.isFailure
    // An exception without a message falls back to fixed text.
    portalMessage.value = result.fold(onSuccess = { it }, onFailure = { it.message ?: "Could not reconnect" })
}
