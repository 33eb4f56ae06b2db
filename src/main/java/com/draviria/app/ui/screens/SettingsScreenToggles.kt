/*
 * Builds the adult-content part of settings. It has two switches, a status line, a note on where
 * the PIN comes from, and a row of PIN buttons. Each switch writes both its Compose state and the
 * matching Prefs field, so the UI and the stored setting change together. The hide switch also
 * clears the repository's caches. The unlock state is only read here. The two dialog flags are
 * handed to PinButtonsRow, which receives the unlock state, repository and prefs as well.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.draviria.app.data.Prefs
import com.draviria.app.data.Repository
import com.draviria.app.ui.theme.textMuted

/** The two switches and the PIN that goes with them. */
internal class SettingsScreenToggles(
    private val prefs: Prefs,
    private val repo: Repository,
    private val hideAdultState: MutableState<Boolean>,
    private val rememberUnlockState: MutableState<Boolean>,
    private val adultUnlockedState: State<Boolean>,
    private val showPinSetupState: MutableState<Boolean>,
    private val showPinUnlockState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val hideAdult = hideAdultState.value
        // The state is set first so the switch moves, then the preference is stored, then the
        // caches are cleared so data cached under the old setting is dropped. The lambda is keyed
        // on prefs and repo only, so hideAdultState is the one captured first.
        val onHideAdult = remember(prefs, repo) {
            { checked: Boolean ->
                hideAdultState.value = checked
                prefs.hideAdultContent = checked
                repo.clearCaches()
            }
        }
        SettingsToggle(
            title = "Hide adult content",
            description = "Adult categories and channels are removed from every list",
            checked = hideAdult,
            onCheckedChange = onHideAdult,
        )

        Spacer(Modifier.height(14.dp))
        val rememberUnlock = rememberUnlockState.value
        // Keyed on prefs only. Unlike the hide switch, this writes no cache, because nothing here
        // depends on cached lists.
        val onRememberUnlock = remember(prefs) {
            { checked: Boolean -> onRememberUnlockChanged(prefs, rememberUnlockState, checked) }
        }
        // The description reads the rememberUnlock value taken above, so its wording flips in the
        // same recomposition as the switch.
        SettingsToggle(
            title = "Remember unlock",
            description = if (rememberUnlock) "On: the PIN is asked once and not again until you lock"
                   else "Off: the PIN is asked again each time the app starts",
            checked = rememberUnlock,
            onCheckedChange = onRememberUnlock,
        )

        Spacer(Modifier.height(12.dp))
        // Four cases come from two flags. For example, unlocked true and remember false gives
        // "Unlocked for now…". The combined case must come first, since the second branch alone
        // would also match it.
        val lockState = when {
            adultUnlockedState.value && rememberUnlockState.value ->
                "Unlocked, and it stays unlocked until you press Lock again."

            adultUnlockedState.value -> "Unlocked for now. The PIN will be asked again after a restart."
            rememberUnlockState.value -> "Locked. The PIN is asked once, then not again."
            else -> "Locked. The PIN is asked once each time the app starts."
        }
        Text(
            text = lockState,
            style = MaterialTheme.typography.bodySmall,
            color = textMuted,
        )

        Spacer(Modifier.height(6.dp))
        Text(
            text = if (prefs.hasOwnAdultPin) "The PIN is the one you set here."
                   else "No PIN of your own is set, so the code is the one your provider has on the line — 0000 unless they changed it. Set your own below to replace it.",
            style = MaterialTheme.typography.bodySmall,
            color = textMuted,
        )
        Spacer(Modifier.height(8.dp))

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // FlowRow lets the PIN buttons wrap onto a new line when the width runs out, spaced
            // 10dp across and 6dp down.
            PinButtonsRow(
                adultUnlockedState, repo, prefs,
                showPinSetupState, showPinUnlockState,
            )
        }
    }

    /**
     * The Compose state is written before the preference, so the switch updates even if storing
     * the preference is slow.
     */
    private fun onRememberUnlockChanged(prefs: Prefs, state: MutableState<Boolean>, checked: Boolean) {
        state.value = checked
        prefs.rememberAdultUnlock = checked
    }
}
