/*
 * Builds a no-argument action that clears the resume state at once, then launches a coroutine on
 * the given scope. The coroutine resolves the entry's stream for the active account and opens
 * PlayerActivity with the URL, the entry's name and its saved position.
 */
package com.draviria.app.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.draviria.app.data.Repository
import com.draviria.app.data.ResumeEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Seeks back to the entry's resume position and opens the resolved stream. */
private fun resumeAction(
    entry: ResumeEntry,
    context: Context,
    scope: CoroutineScope,
    state: MutableState<ResumeUi?>,
    repository: Repository
) = {
    state.value = null
    scope.launch {
        val creds = repository.activeAccount()
        // With no active account, the coroutine ends without resolving or opening anything.
        if (creds != null) {
            // An exception from resolving the stream or starting the activity is caught here and
            // dropped, so the player is simply not opened.
            runCatching {
                val (url, _) = repository.resolveStream(creds, entry.cmd, isLive = false)
                context.startActivity(
                    Intent(context, PlayerActivity::class.java)
                        .putExtra(PlayerActivity.EXTRA_URL, url)
                        .putExtra(PlayerActivity.EXTRA_TITLE, entry.name)
                        .putExtra(PlayerActivity.EXTRA_POSITION, entry.position)
                )
            }
        }
    }
    Unit
}
