/*
 * Shows the licence activation screen, with a key field, an activate button, a result message, the
 * device ID and an option to remove a stored licence. Local Compose state holds the typed key, a
 * busy flag, the message text and whether that message is an error. That state starts from the
 * incoming LicenseState and the key saved in Prefs. Activating runs LicenseManager.verify in a
 * coroutine tied to this composition, writes its message and validity back into that state, and
 * passes a valid result to onVerified. Removing the licence clears Prefs and resets the local
 * state.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.draviria.app.data.Prefs
import com.draviria.app.license.LicenseManager
import com.draviria.app.license.LicenseState
import com.draviria.app.ui.TvTextField
import com.draviria.app.ui.theme.accent
import com.draviria.app.ui.theme.danger
import com.draviria.app.ui.theme.focusHighlight
import com.draviria.app.ui.theme.surface1
import com.draviria.app.ui.theme.textMuted
import kotlinx.coroutines.launch

/**
 * onVerified is only called with a result whose valid flag is true, after the message has already
 * been updated.
 */
@Composable
fun LicenseScreen(state: LicenseState, onVerified: (LicenseState) -> Unit) {
    val ctx = LocalContext.current
    // The Prefs instance is fetched once and then reused across recompositions instead of being
    // looked up on every redraw.
    val prefs = remember { Prefs.get(ctx) }
    val scope = rememberCoroutineScope()
    // The field starts with the stored key if there is one and is empty otherwise, so an activated
    // device shows its key ready to be checked again.
    var key by remember { mutableStateOf(prefs.licenseKey ?: "") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf(state.message) }
    // The incoming state counts as an error only when it is invalid and its status is not
    // "Unchecked". For example, valid=false with status "Unchecked" keeps isError false, so its
    // message is drawn in accent rather than danger.
    var isError by remember { mutableStateOf(!state.valid && state.status != "Unchecked") }

    fun verify() {
        // The button stays enabled while a check runs, so this guard is what stops a second press
        // from starting a parallel verify.
        if (busy) return
        busy = true
        scope.launch {
            // The coroutine runs in the composition's scope, so leaving the screen cancels a
            // pending check before any state is written.
            val res = LicenseManager.verify(ctx, key.trim(), true)
            // The busy flag is cleared only after verify returns, so the spinner and the
            // "Checking…" label cover the whole call.
            busy = false
            message = res.message
            isError = !res.valid
            if (res.valid) onVerified(res)
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Card(
            modifier = Modifier.widthIn(max = 560.dp),
            colors = CardDefaults.cardColors(containerColor = surface1)
        ) {
            Column(Modifier.padding(28.dp)) {
                Text("Stream Player", style = MaterialTheme.typography.headlineMedium)
                Text(
                    "Activate this device",
                    style = MaterialTheme.typography.bodyMedium,
                    color = textMuted,
                    modifier = Modifier.padding(top = 4.dp, bottom = 20.dp)
                )

                TvTextField(
                    value = key,
                    onValueChange = { key = it.trim() },
                    label = "Licence key",
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters)
                )
                Spacer(Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Button(
                        onClick = { verify() },
                        enabled = key.isNotBlank(),
                        modifier = Modifier.focusHighlight(CircleShape)
                    ) { Text(if (busy) "Checking…" else "Activate") }
                    // The spinner appears beside the button only while a check is in flight.
                    if (busy) {
                        CircularProgressIndicator(
                            modifier = Modifier.padding(start = 14.dp).size(20.dp),
                            color = accent,
                            strokeWidth = 2.dp
                        )
                    }
                }

                // The message line is hidden while the message is blank, for example when the
                // incoming state had no message.
                if (message.isNotBlank()) {
                    Text(
                        text = message,
                        modifier = Modifier.padding(top = 18.dp),
                        color = if (isError) danger else accent,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                Spacer(Modifier.height(24.dp))
                Text("Device ID", color = textMuted, style = MaterialTheme.typography.labelMedium)
                Text(
                    prefs.deviceId(ctx),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    "Quote this ID when you ask support for a licence reissue.",
                    color = textMuted,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = 4.dp)
                )
                if ("https://support.example/submitticket.php?step=2&deptid=1".isNotBlank()) {
                    Text(
                        "https://support.example/submitticket.php?step=2&deptid=1",
                        color = accent,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(top = 12.dp)
                    )
                }

                // The remove option appears only while Prefs holds a key. The state writes in its
                // handler trigger recomposition, which evaluates this condition again.
                if (prefs.licenseKey != null) {
                    TextButton(
                        onClick = {
                            prefs.clearLicense()
                            key = ""
                            message = "Licence removed from this device"
                            isError = false
                        },
                        modifier = Modifier.padding(top = 8.dp).focusHighlight(CircleShape)
                    ) { Text("Remove licence from this device", color = textMuted) }
                }
            }
        }
    }
}
