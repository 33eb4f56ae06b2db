/*
 * Draws plain label text for outlined button content, and needs a RowScope receiver to be called.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.OutlinedButtonLabel(label: String) {
    Text(label)
}
