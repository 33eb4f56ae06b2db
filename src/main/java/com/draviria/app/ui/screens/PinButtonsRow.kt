/*
 * Lays out the adult-content PIN controls: a button that opens PIN setup, a button that either
 * locks the session or opens the unlock prompt, and, only when an own PIN exists, a reset button.
 * Dialog visibility goes back to the caller through the two MutableState flags, while locking and
 * PIN removal go straight to Repository and Prefs.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.draviria.app.data.Prefs
import com.draviria.app.data.Repository
import com.draviria.app.ui.theme.focusHighlight

@Composable
fun FlowRowScope.PinButtonsRow(
    adultUnlocked: State<Boolean>,
    repo: Repository,
    prefs: Prefs,
    showPinSetup: MutableState<Boolean>,
    showPinUnlock: MutableState<Boolean>,
) {
    Button(
        onClick = remember { { showPinSetup.value = true } },
        modifier = Modifier.focusHighlight(CircleShape),
    ) { PinButtonLabel(prefs) }
    OutlinedButton(
        onClick = remember(adultUnlocked, repo) {
            {
                if (adultUnlocked.value) {
                    // Lock again right away.
                    repo.setAdultUnlocked(false)
                } else {
                    showPinUnlock.value = true
                }
            }
        },
        modifier = Modifier.focusHighlight(CircleShape),
    ) { UnlockButtonLabel(adultUnlocked) }
    // Resetting clears the PIN and also locks the current session.
    if (prefs.hasOwnAdultPin) {
        TextButton(
            onClick = remember(prefs, repo) {
                {
                    prefs.setAdultPin(null)
                    repo.setAdultUnlocked(false)
                }
            },
            modifier = Modifier.focusHighlight(CircleShape),
        ) { Text("Forgot PIN? Reset") }
    }
}
