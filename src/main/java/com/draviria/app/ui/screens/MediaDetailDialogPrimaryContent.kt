/*
 * Returns a RowScope content lambda for a button: an 18.dp play icon followed by the caller's
 * label, set 6.dp apart. The label is fixed when the lambda is built, so a new label needs a new
 * lambda.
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

fun mediaDetailDialogPrimaryContent(
    primaryLabel: String,
    ): @Composable RowScope.() -> Unit = {
  Icon(imageVector = Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp))
  Text(primaryLabel, modifier = Modifier.padding(start = 6.dp))
}
