/*
 * Renders the settings section for the active server: its title, address, MAC line, backend info,
 * navigation buttons, a reconnect button and a status message. The caller owns the active server,
 * the portal message and the failure flag, so writes made here reach the caller and recompose this
 * body. The backend info is local state, reloaded by an effect keyed on the server id and the
 * portal message. A reconnect click sets a busy message, clears the failure flag and the
 * repository caches, then launches reconnectPortal on the caller's scope.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.draviria.app.data.LineType
import com.draviria.app.data.Repository
import com.draviria.app.data.ServerEntry
import com.draviria.app.data.playlistAddressLabel
import com.draviria.app.ui.theme.accentSecondary
import com.draviria.app.ui.theme.danger
import com.draviria.app.ui.theme.focusHighlight
import com.draviria.app.ui.theme.textMuted

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SettingsScreenBody(
    repo: Repository,
    active: State<ServerEntry?>,
    portalMessage: MutableState<String>,
    onManageServers: () -> Unit,
    onAddServer: () -> Unit,
    scope: CoroutineScope,
    portalFailed: MutableState<Boolean>
) {
    // Writing this on click also changes portalMessage, which restarts the backend-info effect
    // below.
    val portalBusyLabel = "Reconnecting…"
    Text(
        active.value?.name?.ifBlank { active.value?.url ?: "" } ?: "No server selected",
        style = MaterialTheme.typography.titleMedium
    )
    // Empty when there is no server or url, which hides the line below.
    val addrLabel = active.value?.url?.let { playlistAddressLabel(it) }.orEmpty()
    // The name is trimmed before comparing, so a server named after its own address does not show
    // that text twice.
    if (addrLabel.isNotBlank() && addrLabel != active.value?.name?.trim()) {
        Text(addrLabel, color = textMuted, style = MaterialTheme.typography.bodySmall)
    }
    // Only STALKER lines get a MAC line, and other types show nothing here.
    active.value?.takeIf { it.type == LineType.STALKER }?.let {
        Text("MAC ${it.mac}", color = textMuted, style = MaterialTheme.typography.labelSmall)
    }
    // Kept across recompositions and starting empty, so no info text appears until a non-blank
    // value is written.
    val backendInfo = remember { mutableStateOf("") }
    // Reload the backend info whenever the active server or the portal message changes.
    LaunchedEffect(active.value?.id, portalMessage.value) {
        // When either key changes, the effect cancels the running call and starts a new one. The
        // helper gets the state holder itself, so it can update the text.
        refreshPortalMessage(repo, backendInfo)
    }
    if (backendInfo.value.isNotBlank()) {
        Text(
            backendInfo.value,
            color = textMuted,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
    Spacer(Modifier.height(12.dp))
    // Wraps the two buttons onto a new line when the width runs out, which needs the
    // ExperimentalLayoutApi opt-in.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The highlight and the button use the same 12dp shape, so the focus outline matches the
        // button's edge.
        Button(
            onClick = onManageServers,
            modifier = Modifier.focusHighlight(RoundedCornerShape(12.dp)),
            shape = RoundedCornerShape(12.dp)
        ) { ButtonLabel("Manage servers") }
        OutlinedButton(
            onClick = onAddServer,
            modifier = Modifier.focusHighlight(RoundedCornerShape(12.dp)),
            shape = RoundedCornerShape(12.dp)
        ) { OutlinedButtonLabel("Add server") }
    }
    Spacer(Modifier.height(10.dp))
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        OutlinedButton(
            onClick = {
                portalMessage.value = portalBusyLabel
                portalFailed.value = false
                repo.clearCaches()
                scope.launch {
                    // Launched on the caller's scope, and it receives both the failure flag and
                    // the message holder.
                    reconnectPortal(repo, portalFailed, portalMessage)
                }
            },
            modifier = Modifier.focusHighlight(CircleShape)
        ) {
            Icon(
                Icons.Default.Refresh,
                contentDescription = "Reconnect",
                modifier = Modifier.padding(10.dp)
            )
        }
    }
    // Hidden while blank. The text is drawn in the danger color when portalFailed is set, and in
    // accentSecondary otherwise.
    if (portalMessage.value.isNotBlank()) {
        Text(
            portalMessage.value,
            color = if (portalFailed.value) danger else accentSecondary,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(top = 8.dp)
        )
    }
}
