package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** A plain text label for a button's content slot. */
internal class SettingsScreenButtonLabel(private val label: String) {
    @Composable
    operator fun RowScope.invoke() {
        Text(label)
    }
}
