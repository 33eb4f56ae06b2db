/*
 * Labels the refresh action from the shared flag, switching to the in-progress text while a
 * refresh runs.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.RefreshLabel(refreshing: MutableState<Boolean>) {
    Text(if (refreshing.value) "Refreshing…" else "Refresh now")
}
