package com.draviria.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.draviria.app.data.Repository
import com.draviria.app.portal.Channel
import com.draviria.app.portal.EpgEntry
import com.draviria.app.ui.theme.accent
import com.draviria.app.ui.theme.surface1
import com.draviria.app.ui.theme.textMuted

@Composable
private fun RowAction(icon: String, active: Boolean, color: Color, onClick: () -> Unit) {
    // Clipping before background and clickable keeps both the fill and the click ripple inside the
    // rounded corners.
    Box(
        modifier = Modifier
            .padding(start = 4.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (active) accent.copy(alpha = 0.22f) else Color.Transparent)
            .border(if (active) 2.dp else 0.dp, if (active) accent else Color.Transparent, RoundedCornerShape(8.dp))
            .focusProperties { canFocus = false }
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        Text(icon, style = MaterialTheme.typography.labelMedium, color = if (active) accent else color)
    }
}

// ============================================================
//  EPG panel — programme guide for a channel
// ============================================================
@Composable
private fun EpgPanel(
    channel: Channel?,
    repository: Repository,
    onPlay: ((EpgEntry) -> Unit)? = null,
    onRecord: ((EpgEntry) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // verticalScroll comes after padding, so the 16dp inset stays fixed while the guide scrolls
    // inside it.
    Column(modifier = modifier.background(surface1).padding(16.dp).verticalScroll(rememberScrollState())) {
        // With no channel, the title falls back to "Guide".
        Text(channel?.name ?: "Guide", style = MaterialTheme.typography.titleMedium,
            overflow = TextOverflow.Ellipsis, maxLines = 2)
        Spacer(Modifier.height(4.dp))
        Text("Programme guide", style = MaterialTheme.typography.labelSmall, color = textMuted)
        Spacer(Modifier.height(14.dp))
        if (channel == null) {
            Text("Choose a channel to see its guide.", style = MaterialTheme.typography.bodySmall, color = textMuted)
        } else {
            // The nullable callbacks are wrapped in non-null lambdas, so DayGuide always gets
            // handlers; when onPlay or onRecord is null, the action does nothing.
            DayGuide(channel, repository, { onPlay?.invoke(it) }, { onRecord?.invoke(it) })
        }
    }
}
