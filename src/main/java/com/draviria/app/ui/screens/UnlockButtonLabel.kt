/*
 * Labels the lock button from adultUnlocked, reading its value so the text recomposes whenever the
 * session locks or unlocks.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
fun RowScope.UnlockButtonLabel(adultUnlocked: State<Boolean>) {
    Text(if (adultUnlocked.value) "Lock again" else "Unlock adult content")
}
