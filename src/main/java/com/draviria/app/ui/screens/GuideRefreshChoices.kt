/*
 * Shows one button per listings refresh interval, in minutes, in a flow row; the one equal to the
 * shared state is filled and the rest outlined, and clicking an outlined one writes the state,
 * then prefs, then re-arms the scheduler.
 */
package com.draviria.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.draviria.app.data.GuideRefreshScheduler
import com.draviria.app.data.Prefs
import com.draviria.app.ui.theme.focusHighlight

/**
 * The choices for how often the TV listings are refreshed.
 */
@Composable
internal fun FlowRowScope.GuideRefreshChoices(
    prefs: Prefs,
    context: Context,
    guideRefresh: MutableState<Int>,
) {
    // Zero minutes is the manual choice; a stored 60 fills only "Every hour", while a value such
    // as 45 matches nothing and leaves every button outlined.
    val options = listOf(
        "Every 30 minutes" to 30,
        "Every hour" to 60,
        "Every 3 hours" to 180,
        "Every 6 hours" to 360,
        "Daily" to 1440,
        "Only when I ask" to 0,
    )
    options.forEach { (label, minutes) ->
        val selected = guideRefresh.value == minutes
        // Keyed on minutes, prefs and context so the click lambda is built once per button rather
        // than on each recomposition.
        val onClick = remember(minutes, prefs, context) {
            {
                guideRefresh.value = minutes
                prefs.guideRefreshMinutes = minutes
                // Re-arm the schedule with the new rate.
                GuideRefreshScheduler.arm(context)
            }
        }
        val modifier = Modifier.focusHighlight(CircleShape)
        if (selected) {
            // The current choice is shown as a filled button.
            Button(onClick = {}, modifier = modifier) { Text(label) }
        } else {
            OutlinedButton(onClick = onClick, modifier = modifier) {
                Text(label)
            }
        }
    }
}
