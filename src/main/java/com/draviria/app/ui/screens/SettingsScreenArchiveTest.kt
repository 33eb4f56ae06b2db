/*
 * Runs a one-off catch-up check against the portal and records its answer in shared state. The
 * screen shows a muted explanation and a pill-shaped outlined button. Pressing the button raises
 * the testing flag, clears the old report, and launches a coroutine that calls testArchive on the
 * repository. That coroutine stores either the returned text or the failure's message as the
 * report, then lowers the flag. The button is disabled while the flag is up, so only one test runs
 * at a time.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.draviria.app.data.Repository
import com.draviria.app.ui.theme.focusHighlight
import com.draviria.app.ui.theme.textMuted

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tests catch-up by asking the portal for one recording that has already been
 * broadcast and showing what it answered.
 */
internal class SettingsScreenArchiveTest(
    private val scope: CoroutineScope,
    private val repo: Repository,
    private val archiveTestingState: MutableState<Boolean>,
    private val archiveReportState: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = "Asks the portal for one recording that has already been broadcast and shows exactly what it answered. This settles whether pausing and rewinding live television is possible on this subscription.",
            style = MaterialTheme.typography.bodySmall,
            color = textMuted,
        )
        Spacer(Modifier.height(10.dp))
        val pill = CircleShape
        // The click lambda is remembered with scope and repo as keys, so recomposition reuses it.
        // The two MutableState holders are not keys, so the lambda keeps the ones it first
        // captured.
        OutlinedButton(
            onClick = remember(scope, repo) {
                {
                    onArchiveTestClicked(
                        scope, archiveTestingState, archiveReportState, repo
                    )
                }
            },
            modifier = Modifier.focusHighlight(pill),
            enabled = !archiveTestingState.value,
        ) {
            // The label follows the same flag that disables the button, so "Testing…" shows
            // exactly while a click cannot start another run.
            Text(if (archiveTestingState.value) "Testing…" else "Test catch-up")
        }
    }

    /** Shows whatever the portal answered, or the failure's message. */
    private fun onArchiveTestClicked(
        scope: CoroutineScope,
        testing: MutableState<Boolean>,
        report: MutableState<String?>,
        repository: Repository,
    ) {
        // Both writes happen before launch. The button is therefore disabled and the old report
        // gone before the coroutine resumes, which keeps a stale answer from sitting next to a new
        // run.
        testing.value = true
        report.value = null
        scope.launch {
            // Any Throwable becomes report text. A failure with a null message falls back to fixed
            // wording, so the report is never null once a run ends.
            val result = try {
                repository.testArchive()
            } catch (e: Throwable) {
                e.message ?: "The test itself failed."
            }
            report.value = result
            // This runs after both a normal result and a caught failure, so the button is always
            // re-enabled.
            testing.value = false
        }
    }
}
