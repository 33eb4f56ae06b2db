/*
 * Shows a row's action label, "From the start" when the programme is live and "Watch" otherwise.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.draviria.app.ui.theme.accentSecondary

internal class ProgrammeWatchLabel(
    private val live: Boolean
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Both labels use the same accent colour.
        Text(text = if (live) "From the start" else "Watch", color = accentSecondary)
    }
}
