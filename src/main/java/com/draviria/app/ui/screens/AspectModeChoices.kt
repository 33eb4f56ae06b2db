/*
 * Renders the three picture-size choices as buttons in a flow row, with the current mode drawn
 * filled and the others outlined. Clicking an outlined choice writes its integer into both the
 * shared MutableState and Prefs, so the screen redraws at once and the choice persists.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.draviria.app.data.Prefs
import com.draviria.app.ui.theme.focusHighlight

@Composable
fun FlowRowScope.AspectModeChoices(prefs: Prefs, aspectMode: MutableState<Int>) {
    // Selected → filled button with a no-op click; otherwise outlined and
    // selects the mode on click. Both carry the focus border.
    val options = listOf("Fit" to 0, "Zoom" to 1, "Stretch" to 2)
    options.forEach { (label, value) ->
        if (aspectMode.value == value) {
            Button(
                onClick = { },
                modifier = Modifier.focusHighlight(CircleShape),
            ) { Text(label) }
        } else {
            OutlinedButton(
                onClick = remember(value, prefs) {
                    {
                        aspectMode.value = value
                        prefs.aspectMode = value
                    }
                },
                modifier = Modifier.focusHighlight(CircleShape),
            ) { Text(label) }
        }
    }
}
