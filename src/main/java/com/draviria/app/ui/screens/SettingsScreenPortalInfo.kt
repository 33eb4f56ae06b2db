/*
 * Shows a muted note on why the portal identity matters, followed by the identity string itself.
 * Both come straight from the repository with no local state, so the text is whatever
 * portalIdentity returns at composition time.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.draviria.app.data.Repository
import com.draviria.app.ui.theme.textMuted

/** What the portal is shown, for telling this device apart from another. */
internal class SettingsScreenPortalInfo(private val repo: Repository) {
    @Composable
    operator fun invoke() {
        Text(
            text = "What this device tells the portal it is. A Ministra portal stores the serial and device id it first saw for a MAC and refuses any other, so these are what to compare when another client is turned away.",
            style = MaterialTheme.typography.bodySmall,
            color = textMuted,
        )
        Spacer(Modifier.height(8.dp))
        // labelSmall in onSurface sets the identity apart from the muted explanation above it,
        // making the values easy to read off and compare.
        Text(
            text = repo.portalIdentity,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}
