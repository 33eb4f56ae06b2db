/*
 * Draws one saved server entry as a row: a text column with the entry's name, address and type
 * details, followed by edit and delete buttons. The active entry, read from shared state, gets a
 * check mark. Edit hands the entry straight to the callback, while delete only records it in
 * shared state for a later confirmation step.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draviria.app.data.LineType
import com.draviria.app.data.ServerEntry
import com.draviria.app.data.playlistAddressLabel
import com.draviria.app.portal.isLocalPlaylist
import com.draviria.app.ui.theme.accentSecondary
import com.draviria.app.ui.theme.focusHighlight
import com.draviria.app.ui.theme.textMuted

@Composable
internal fun BoxScope.ServerRowContent(
    entry: ServerEntry,
    active: State<ServerEntry?>,
    confirmDelete: MutableState<ServerEntry?>,
    onEdit: (ServerEntry) -> Unit,
    focused: Boolean,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the text column take all leftover width, so the two icon buttons stay
        // pinned at the row's right end.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank or whitespace-only name falls back to the raw url, so the title line is
                // never empty.
                Text(
                    text = entry.name.ifBlank { entry.url },
                    style = MaterialTheme.typography.titleMedium,
                )
                // Entries are matched by id rather than full equality; a null active entry shows
                // no check on any row.
                if (entry.id == active.value?.id) {
                    Icon(
                        Icons.Default.Check,
                        contentDescription = "Active",
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .size(18.dp),
                        tint = accentSecondary,
                    )
                }
            }
            val address = playlistAddressLabel(entry.url)
            // The address line is hidden when it would repeat the title. For example, a name of "
            // x " trims to "x" and hides a label of "x".
            if (address != entry.name.trim()) {
                Text(
                    text = address,
                    color = textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                text = when (entry.type) {
                    LineType.STALKER -> "MAC ${entry.mac}"
                    // A null login is shown as an empty string after the separator, not as "null".
                    LineType.XTREAM -> "${entry.type.label} · ${entry.login.orEmpty()}"
                    // Local playlist files get an extra note; remote playlists show only the type
                    // label.
                    LineType.PLAYLIST ->
                        if (isLocalPlaylist(entry.url)) "${entry.type.label} · file on this device"
                        else entry.type.label
                },
                color = textMuted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        IconButton(
            onClick = { onEdit(entry) },
            modifier = Modifier.focusHighlight(CircleShape),
        ) { Icon(Icons.Default.Settings, contentDescription = "Edit", tint = accentSecondary) }
        // Nothing is deleted here. The entry is only stored in confirmDelete, and whatever
        // observes that state carries out the deletion.
        IconButton(
            onClick = { confirmDelete.value = entry },
            modifier = Modifier.focusHighlight(CircleShape),
        ) { Icon(Icons.Default.Delete, contentDescription = "Delete", tint = textMuted) }
    }
}
