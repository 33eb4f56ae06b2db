/*
 * Shows a label string as plain Text inside a Row; the RowScope receiver only restricts where it
 * can be called.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.OutlinedRowLabel(label: String) {
    Text(label)
}
