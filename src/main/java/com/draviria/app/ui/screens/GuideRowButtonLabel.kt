/*
 * Draws the label of a guide-row button in the accent colour with the labelMedium style. The text
 * reads "From the start" when live is true and "Watch" otherwise.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.draviria.app.ui.theme.accent

private class GuideRowButtonLabel(private val live: Boolean) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        val text = if (live) "From the start" else "Watch"
        val color = accent
        val style = MaterialTheme.typography.labelMedium
        Text(text = text, color = color, style = style)
    }
}
