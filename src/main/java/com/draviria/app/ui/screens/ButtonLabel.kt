/*
 * Draws plain label text, and can only be called inside a RowScope such as a button's content.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ButtonLabel(label: String) {
    Text(label)
}
