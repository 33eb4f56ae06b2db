/*
 * Renders one selectable entry of a lazy list by turning the list index into an offset value and
 * highlighting the entry when that value equals the current offset. Clicking writes the value back
 * through the shared MutableState, so the next recomposition moves the highlight to the clicked
 * entry.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.draviria.app.ui.theme.accent
import com.draviria.app.ui.theme.focusHighlight
import com.draviria.app.ui.theme.textMuted

class DayGuideItemContent(
    private val items: List<Int>,
    private val offsetDelegate: MutableState<Int>,
    private val labelFor: Function1<Int, String>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The stored offset is the item value, not the list position; for example, with items [-1,
        // 0, 1], index 0 selects -1.
        val i = items[index]
        val selected = i == dayGuideOffset(offsetDelegate)
        // A selected entry gets a translucent accent background and others stay transparent, while
        // the focus highlight uses the same 14dp rounded shape as the clip.
        TextButton(
            onClick = { setDayGuideOffset(offsetDelegate, i) },
            modifier = Modifier
                .padding(end = 2.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (selected) accent.copy(alpha = 0.22f) else Color.Transparent)
                .focusHighlight(RoundedCornerShape(14.dp)),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
        ) {
            Text(
                labelFor(i),
                color = if (selected) accent else textMuted,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
