/*
 * Shows the Test button's caption, switching to "Testing…" while the shared testing flag read by
 * isServerTesting is set.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ServerEditTestButtonLabel(testing: MutableState<Boolean>) {
        Text(if (isServerTesting(testing)) "Testing…" else "Test connection")
}
