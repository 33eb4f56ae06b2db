/*
 * Places two buttons in the caller's FlowRow; each only passes its click to the matching callback,
 * so the settings screen decides what managing or adding a server does.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.draviria.app.ui.theme.focusHighlight

/**
 * The button row of the SettingsScreen servers section.
 */
@Composable
internal fun FlowRowScope.ServerButtonsContent(
    onManageServers: () -> Unit,
    onAddServer: () -> Unit,
) {
    Button(
        onClick = onManageServers,
        modifier = Modifier.focusHighlight(CircleShape),
    ) { Text("Manage servers") }
    // Emitted second, so it follows Manage servers and wraps onto a new line when the row runs out
    // of width.
    OutlinedButton(
        onClick = onAddServer,
        modifier = Modifier.focusHighlight(CircleShape),
    ) { Text("Add a new server") }
}
