/*
 * Renders the app-update panel from UpdateManager.state, which is collected as Compose state so
 * that each change recomposes the panel. A status line follows the current UpdateState. Below it,
 * a button row always shows a check button, plus a download button when a release is Available or
 * an install button when one is Ready. Checks and downloads run as coroutines on the caller's
 * scope through checkForUpdates and downloadUpdate, which move the shared state forward. Install
 * is called directly from the click.
 */
package com.draviria.app.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.draviria.app.ui.theme.accent
import com.draviria.app.ui.theme.accentSecondary
import com.draviria.app.ui.theme.danger
import com.draviria.app.ui.theme.focusHighlight
import com.draviria.app.ui.theme.textMuted
import com.draviria.app.update.UpdateManager
import com.draviria.app.update.UpdateState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun UpdateSection(scope: CoroutineScope, context: Context) {
    // The delegated read means every new UpdateState recomposes this function, including the
    // percent steps while downloading.
    val state by UpdateManager.state.collectAsState()

    Text(
        "Version 1.0.21 is installed.",
        style = MaterialTheme.typography.bodyMedium,
    )

    // Binding s gives each branch the smart-cast fields (release, percent, reason). Any state not
    // listed here shows no status line at all.
    when (val s = state) {
        is UpdateState.Checking -> Text(
            "Asking…",
            color = textMuted, style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(top = 6.dp),
        )
        is UpdateState.UpToDate -> Text(
            "This is the newest version.",
            color = accentSecondary, style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(top = 6.dp),
        )
        is UpdateState.Available -> {
            Text(
                "Version ${s.release.versionName} is available.",
                color = accent, style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(top = 6.dp),
            )
            // Blank notes are skipped, so no empty padded line appears under the version.
            if (s.release.notes.isNotBlank()) {
                Text(
                    s.release.notes,
                    color = textMuted, style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
        is UpdateState.Downloading -> Text(
            "Downloading… ${s.percent}%",
            color = textMuted, style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(top = 6.dp),
        )
        is UpdateState.Ready -> Text(
            "Version ${s.release.versionName} is downloaded and ready to install." +
                " Android will ask you to confirm.",
            color = accentSecondary, style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(top = 6.dp),
        )
        is UpdateState.Failed -> Text(
            s.reason,
            color = danger, style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(top = 6.dp),
        )
        else -> Unit
    }

    Spacer(Modifier.height(12.dp))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // A check cannot start while another check or a download is running, because the button is
        // disabled in both states.
        val checking = state is UpdateState.Checking
        val downloading = state is UpdateState.Downloading

        OutlinedButton(
            onClick = { scope.launch { checkForUpdates(context) } },
            enabled = !checking && !downloading,
            modifier = Modifier.focusHighlight(),
        ) { Text(if (checking) "Checking…" else "Check for updates") }

        // This is a second match on the same state. The s captured by the click is the Available
        // or Ready value from this composition, so the action uses that release.
        when (val s = state) {
            is UpdateState.Available -> Button(
                onClick = { scope.launch { downloadUpdate(context, s) } },
                modifier = Modifier.focusHighlight(),
            ) { Text("Download ${s.release.versionName}") }

            is UpdateState.Ready -> Button(
                onClick = { UpdateManager.install(context, s.release) },
                modifier = Modifier.focusHighlight(),
                colors = ButtonDefaults.buttonColors(containerColor = accentSecondary),
            ) {
                // The label reads UpdateManager.mayInstall each time this button content composes.
                UpdateInstallLabel(context)
            }

            else -> Unit
        }
    }

    // This note is shown in every state, even when no status line is drawn above.
    Text(
        "The update is checked against a fingerprint from the same server before it is installed," +
            " and Android refuses it outright unless it came from us. Nothing installs by itself.",
        style = MaterialTheme.typography.labelSmall, color = textMuted,
        modifier = Modifier.padding(top = 10.dp),
    )
}
