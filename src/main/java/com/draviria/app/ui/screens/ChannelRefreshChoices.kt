/*
 * Lays out one button per interval in hours in a flow row: the one equal to the shared state is
 * filled, the others outlined, and an outlined click sets the state, then prefs, then the
 * schedule.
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
 * The choices for how often the channel list is refreshed. Picking one stores
 * it and re-arms the refresh schedule.
 */
@Composable
internal fun FlowRowScope.ChannelRefreshChoices(
    prefs: Prefs,
    context: Context,
    channelRefresh: MutableState<Int>,
) {
    // Zero hours is the manual choice; a stored value not listed here, such as 12, fills no
    // button.
    val options = listOf(
        "Every hour" to 1,
        "Every 6 hours" to 6,
        "Daily" to 24,
        "Weekly" to 168,
        "Only when I ask" to 0,
    )
    options.forEach { (label, hours) ->
        val selected = channelRefresh.value == hours
        // Keyed on hours, prefs and context so each button keeps one click lambda across
        // recompositions.
        val onClick = remember(hours, prefs, context) {
            {
                channelRefresh.value = hours
                prefs.channelRefreshHours = hours
                GuideRefreshScheduler.arm(context)
            }
        }
        val modifier = Modifier.focusHighlight(CircleShape)
        if (selected) {
            // Its empty click means picking the current interval again writes nothing and does not
            // re-arm the schedule.
            Button(onClick = {}, modifier = modifier) { Text(label) }
        } else {
            OutlinedButton(onClick = onClick, modifier = modifier) { Text(label) }
        }
    }
}
