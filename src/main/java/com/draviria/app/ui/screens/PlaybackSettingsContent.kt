/*
 * Builds the playback section from three MutableState values owned by the caller, each mirrored
 * into Prefs on change. Every control writes the in-memory state first, so the screen shows the
 * new value on the next recomposition, and then the matching Prefs property. The aspect picker is
 * placed inside a FlowRow because AspectModeChoices is an extension on FlowRowScope.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draviria.app.data.Prefs

/**
 * Playback settings group — remember-playback toggle, stream-diagnostics
 * toggle, and the picture-size (aspect-mode) picker.
 */
@Composable
fun PlaybackSettingsContent(
    prefs: Prefs,
    resumeEnabled: MutableState<Boolean>,
    streamInfo: MutableState<Boolean>,
    aspectMode: MutableState<Int>,
) {
    SettingsToggle(
        title = "Remember where I stopped",
        description = "Resume movies and episodes from the last position",
        checked = resumeEnabled.value,
        onCheckedChange = remember(prefs) {
            { on -> resumeEnabled.value = on; prefs.resumePlayback = on }
        },
    )
    Spacer(Modifier.height(10.dp))
    SettingsToggle(
        title = "Show stream diagnostics",
        // The diagnostics show the stream addresses behind any error, and
        // those contain the account's access token, so say so up front.
        description = "For troubleshooting: window length, restarts, and the stream " +
            "addresses behind any error. Those addresses contain your account's " +
            "access token — leave this off on a device you hand to someone else",
        checked = streamInfo.value,
        onCheckedChange = remember(prefs) {
            { on -> streamInfo.value = on; prefs.showStreamInfo = on }
        },
    )
    Spacer(Modifier.height(10.dp))
    Text("Picture size", style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.height(6.dp))
    // The 8 dp gap separates the choice buttons, and FlowRow wraps them onto another line when the
    // width runs out.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AspectModeChoices(prefs = prefs, aspectMode = aspectMode)
    }
}
