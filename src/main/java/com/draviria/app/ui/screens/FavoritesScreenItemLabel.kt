package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.draviria.app.ui.theme.danger

/** The danger-colored remove label shown for a row item. */
private fun favoritesScreenItemLabel(item: RowItem): @Composable RowScope.() -> Unit = {
    Text(
        item.removeLabel,
        color = danger
    )
}
