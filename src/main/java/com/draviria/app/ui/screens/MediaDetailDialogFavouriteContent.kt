/*
 * Builds the content of a favourite toggle button as a RowScope lambda: a heart icon followed by a
 * label. Both the icon and the label depend on the favourite flag captured when the lambda is
 * created.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.draviria.app.ui.theme.accent
import com.draviria.app.ui.theme.textMuted

fun mediaDetailDialogFavouriteContent(
    favourite: Boolean,
    ): @Composable RowScope.() -> Unit = {
  val favorite: ImageVector = Icons.Default.Favorite
  Icon(imageVector = favorite, contentDescription = null, modifier = Modifier.size(18.dp), tint = if (favourite) accent else textMuted)
  Text(if (favourite) "Remove" else "Favourite", modifier = Modifier.padding(start = 6.dp))
}
