/*
 * Draws a record label in the danger colour, where a live entry reads "Record the rest" and any
 * other entry reads "Record".
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.draviria.app.ui.theme.danger

internal class GuideRowRecordLabel(
    private val live: Boolean,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            if (live) "Record the rest" else "Record",
            color = danger,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
