package com.draviria.app.ui.theme

import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** The app's colours: a dark surface family, one accent for focus and the live edge, one for actions. */
val background = Color(0xFF0E1116)
val surface1 = Color(0xFF181C23)
val surface2 = Color(0xFF232935)
val accent = Color(0xFF3FA7FF)
val accentDim = Color(0xFF1E4F7A)
val accentSecondary = Color(0xFFFFB347)
val danger = Color(0xFFFF5C5C)
val textMuted = Color(0xFF9AA3B2)

val colorScheme = darkColorScheme(
    primary = accent,
    onPrimary = Color.Black,
    secondary = accentSecondary,
    background = background,
    surface = surface1,
    surfaceVariant = surface2,
    onSurfaceVariant = textMuted,
    error = danger,
)

/** The D-pad focus ring: an accent border in [shape] while the element has focus. */
fun Modifier.focusHighlight(shape: Shape = RoundedCornerShape(12.dp)): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    onFocusChanged { focused = it.isFocused }
        .border(if (focused) 3.dp else 0.dp, if (focused) accent else Color.Transparent, shape)
}
