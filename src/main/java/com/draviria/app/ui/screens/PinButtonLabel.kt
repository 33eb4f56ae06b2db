/*
 * Shows "Change PIN" once Prefs reports an own adult PIN, and "Set PIN" otherwise.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.draviria.app.data.Prefs

@Composable
fun RowScope.PinButtonLabel(prefs: Prefs) {
    Text(if (prefs.hasOwnAdultPin) "Change PIN" else "Set PIN")
}
