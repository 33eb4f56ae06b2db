/*
 * Draws one selectable day-offset button inside a lazy list and highlights it when its stored
 * value equals the current day offset.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.draviria.app.ui.theme.accent
import com.draviria.app.ui.theme.focusHighlight
import com.draviria.app.ui.theme.textMuted

class DayStripItem(
    private val items: List<Int>,
    private val dayOffset: Int,
    private val onPick: (Int) -> Unit,
    private val labelFor: (Int) -> String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The list position is turned into the stored offset value, so an index outside items
        // throws.
        val intValue = items[index]
        // If items holds the same offset more than once, every copy is highlighted together.
        val picked = intValue == dayOffset
        // The click lambda is remembered against onPick and the value, so the same instance is
        // reused across recompositions until either of them changes.
        val onClick = remember(onPick, intValue) { { onPick(intValue) } }
        TextButton(
            onClick = onClick,
            modifier = Modifier.clip(RoundedCornerShape(14.dp))
                .background(if (picked) accent.copy(alpha = 0.22f) else Color.Transparent)
                .focusHighlight(shape = RoundedCornerShape(14.dp)),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp
            )
        ) {
            Text(
                labelFor(intValue),
                color = if (picked) accent else textMuted,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
