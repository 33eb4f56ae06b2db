package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.draviria.app.ui.theme.focusHighlight
import com.draviria.app.ui.theme.textMuted

/**
 * Content of the factory-reset card in SettingsScreen: what a reset clears, what it keeps,
 * and the button that raises the reset flag.
 */
@Composable
internal fun FactoryResetContent(showFactoryReset: MutableState<Boolean>) {
    // Both texts go straight into the caller's layout because this function has no container of
    // its own. Keep the wording matched to what a reset actually clears and keeps.
    Text(
        "Puts the app back to how it was installed: the servers, the licence, every setting, your favourites, what you had " +
            "part-watched, the parental PIN and anything scheduled.",
        style = MaterialTheme.typography.bodySmall,
        color = textMuted,
    )
    // Smaller label style sets what survives a reset apart from the list of what is lost.
    Text(
        "Recordings already saved are left alone, and the device ID stays the same so your licence still recognises this box.",
        style = MaterialTheme.typography.labelSmall,
        color = textMuted,
        modifier = Modifier.padding(top = 6.dp),
    )
    Spacer(Modifier.height(12.dp))
    // Only sets the flag; nothing is reset from this click.
    OutlinedButton(
        onClick = { showFactoryReset.value = true },
        modifier = Modifier.focusHighlight(CircleShape),
    ) { Text("Factory reset…") }
}
