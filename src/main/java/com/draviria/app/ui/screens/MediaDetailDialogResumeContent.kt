/*
 * Produces resume-button content as a RowScope lambda: the same 18.dp play icon, then resumeLabel
 * padded 6.dp from it.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

fun mediaDetailDialogResumeContent(
    resumeLabel: String,
    ): @Composable RowScope.() -> Unit = {
  Icon(imageVector = Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp))
  Text(resumeLabel, modifier = Modifier.padding(start = 6.dp))
}
