/*
 * Builds the recordings part of the settings screen from state the caller owns: a banner for the
 * live recording with a stop button, up to 25 saved files with Play and Delete actions, and a
 * picker for the storage target. Both lists are cached with remember, so each integer token works
 * as a refresh trigger: bumping entriesToken re-reads the files, and bumping targetsToken re-lists
 * the targets. The chosen target is held twice, in storageId for immediate redraw and in prefs for
 * persistence, and the internal target is stored in prefs as null.
 */
package com.draviria.app.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draviria.app.ui.theme.focusHighlight

/** Recordings section of the settings: the active recording, the saved recordings and where new
 *  ones are stored. */
@Composable
internal fun recordingsContent(
    context: Context,
    entriesToken: MutableState<Int>,
    recording: State<com.draviria.app.record.RecordingStatus>,
    targetsToken: MutableState<Int>,
    storageId: MutableState<String?>,
    prefs: com.draviria.app.data.Prefs,
) {
    // Reading the value here subscribes this composable to the token, so an increment recomposes
    // it and changes the remember key below.
    val token = entriesToken.value
    // The entry list is only re-read when the token or the recording state changes.
    val entries = remember(token, recording.value.active) {
        com.draviria.app.record.RecordingController.recordings(context)
    }

    // The banner appears only while a recording is active, and its title and byte count follow the
    // status state as it updates.
    if (recording.value.active) {
        Text(
            "Recording now: ${recording.value.title} · " +
                com.draviria.app.record.formatSize(recording.value.bytes),
            color = com.draviria.app.ui.theme.danger,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(6.dp))
        // Stopping goes through the service, and the list refreshes on its own once active turns
        // false, because active is one of the remember keys.
        OutlinedButton(
            onClick = { com.draviria.app.record.RecordingService.stop(context) },
            modifier = Modifier.focusHighlight(CircleShape),
        ) { Text("Stop recording") }
        Spacer(Modifier.height(14.dp))
    }

    if (entries.isEmpty()) {
        Text(
            "Nothing recorded yet. Press Record while something is playing.",
            color = com.draviria.app.ui.theme.textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    } else {
        // At most the first 25 entries are shown, in whatever order recordings() returns them.
        entries.take(25).forEach { file ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(file.name, style = MaterialTheme.typography.bodyMedium)
                    Text(
                        com.draviria.app.record.formatSize(file.length()),
                        color = com.draviria.app.ui.theme.textMuted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                TextButton(
                    onClick = {
                        val item = com.draviria.app.player.PlayableItem(
                            file.absolutePath, file.name, "Recording",
                            android.net.Uri.fromFile(file).toString(), false,
                            resumeKey = "recording:" + file.name,
                        )
                        com.draviria.app.player.PlaybackQueue.playSingle(context, item)
                    },
                    modifier = Modifier.focusHighlight(CircleShape),
                ) { Text("Play") }
                // The token is bumped after the delete so the cached list is read again; the
                // delete result is not checked, so a file that stays on disk simply reappears.
                TextButton(
                    onClick = { file.delete(); entriesToken.value = entriesToken.value + 1 },
                    modifier = Modifier.focusHighlight(CircleShape),
                ) { Text("Delete") }
            }
        }
    }

    Spacer(Modifier.height(14.dp))
    Text("Save recordings to", style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.height(6.dp))
    val tToken = targetsToken.value
    // Targets are listed once per token value, so a newly attached stick stays hidden until the
    // Refresh button bumps targetsToken.
    val targets = remember(tToken) { com.draviria.app.record.RecordingStorage.targets(context) }
    val current = storageId.value
    targets.forEach { target ->
        val selected = target.id == (current ?: "internal")
        Row(
            Modifier.fillMaxWidth()
                .focusHighlight(RoundedCornerShape(10.dp))
                .clickable {
                    // Selecting updates the in-memory state first for the redraw, then persists
                    // the choice, mapping "internal" back to null to match the check above.
                    storageId.value = target.id
                    prefs.recordingStorageId =
                        if (target.id == "internal") null else target.id
                }
                .padding(horizontal = 6.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                if (selected) "●" else "○",
                modifier = Modifier.padding(end = 10.dp),
                color = if (selected) com.draviria.app.ui.theme.accentSecondary
                    else com.draviria.app.ui.theme.textMuted,
            )
            Column(Modifier.weight(1f)) {
                Text(target.label, style = MaterialTheme.typography.bodyMedium)
                // The space line is recomputed on every recomposition rather than cached, and a
                // blank result means no second line is drawn.
                val detail = com.draviria.app.record.RecordingStorage.spaceLine(target)
                if (detail.isNotBlank()) {
                    Text(detail, color = com.draviria.app.ui.theme.textMuted, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
    OutlinedButton(
        onClick = { targetsToken.value = targetsToken.value + 1 },
        modifier = Modifier.focusHighlight(CircleShape),
    ) { Text("Refresh (after plugging in a stick)") }
    // The warning depends only on the current id and is re-evaluated on each recomposition, so it
    // can appear or clear without a refresh.
    if (com.draviria.app.record.RecordingStorage.chosenIsMissing(context, current)) {
        Text(
            "The storage you chose is not attached. Recordings will go to the device until it is plugged back in.",
            modifier = Modifier.padding(top = 6.dp),
            color = com.draviria.app.ui.theme.danger,
            style = MaterialTheme.typography.labelMedium,
        )
    }
    Spacer(Modifier.height(10.dp))
    // The path shown is whatever directory RecordingController resolves at this moment, not the
    // label of the selected target.
    Text(
        "Saved to ${com.draviria.app.record.RecordingController.directory(context).absolutePath}",
        color = com.draviria.app.ui.theme.textMuted,
        style = MaterialTheme.typography.labelSmall,
    )
    Text(
        "A recording belongs to the app, so uninstalling it removes them. Copy anything " +
            "worth keeping off the stick first. A stick formatted as FAT32 cannot hold a " +
            "file larger than 4 GB — about two hours — so exFAT is the better choice for " +
            "long recordings.",
        modifier = Modifier.padding(top = 6.dp),
        color = com.draviria.app.ui.theme.textMuted,
        style = MaterialTheme.typography.labelSmall,
    )
    Text(
        "Recording taps the stream the player is already receiving, so it uses no extra " +
            "connection to the portal. It runs only while that stream plays: leave the " +
            "player and the recording ends.",
        modifier = Modifier.padding(top = 6.dp),
        color = com.draviria.app.ui.theme.textMuted,
        style = MaterialTheme.typography.labelSmall,
    )
}
