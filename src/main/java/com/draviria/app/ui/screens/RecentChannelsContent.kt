/*
 * Shows how many recently watched channels are stored for the active provider and lets the user
 * clear them. The count is read from Prefs inside remember, keyed on the provider id and on
 * recentToken, a counter the caller owns. Clearing writes through Prefs and then increments that
 * counter, so the count is read again, drops to zero and the button turns itself off. When there
 * is no active provider, the count stays 0 and nothing can be cleared.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.draviria.app.data.Prefs
import com.draviria.app.data.ServerEntry
import com.draviria.app.ui.theme.focusHighlight
import com.draviria.app.ui.theme.textMuted

/** Summary text, the clear button, and what clearing actually does. */
@Composable
internal fun RecentChannelsContent(
    prefs: Prefs,
    active: State<ServerEntry?>,
    recentToken: MutableState<Int>,
) {
    val server = active.value
    // Re-read whenever the provider changes or the list was cleared.
    val count = remember(server?.id, recentToken.value) {
        // A null provider gives 0 without touching Prefs, which also keeps the clear button below
        // disabled.
        server?.let { prefs.recentChannels(it.id).size } ?: 0
    }

    Text(
        "Live TV opens where you left it: the same group, with the cursor on the channel you watched last. " +
            "It does not start playing by itself.",
        color = textMuted, style = MaterialTheme.typography.bodySmall,
    )
    // Example: count 1 gives "1 channel remembered…", count 3 gives "3 channels remembered…", and
    // 0 gives the empty message instead.
    Text(
        if (count == 0) "Nothing recorded yet for this provider."
        else "$count ${if (count == 1) "channel" else "channels"} remembered, newest first, " +
            "under Recently watched in Live TV.",
        style = MaterialTheme.typography.labelMedium, color = textMuted,
        modifier = Modifier.padding(top = 6.dp),
    )
    Spacer(Modifier.height(12.dp))
    OutlinedButton(
        onClick = {
            val id = server?.id
            if (id != null) {
                // The null check still guards the click, even though the button is disabled
                // without a provider.
                prefs.clearRecentChannels(id)
                // The increment must come after the clear. The provider id has not changed, so
                // without a new token remember would keep showing the old count.
                recentToken.value = recentToken.value + 1
            }
        },
        modifier = Modifier.focusHighlight(CircleShape),
        enabled = server != null && count > 0,
    ) { Text("Clear recently watched") }
    Text(
        "Clears the list and forgets which channel to open on — nothing else. " +
            "It applies to the provider you are using now.",
        style = MaterialTheme.typography.labelSmall, color = textMuted,
        modifier = Modifier.padding(top = 8.dp),
    )
}
