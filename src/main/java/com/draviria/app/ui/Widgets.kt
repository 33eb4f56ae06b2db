/*
 * Shared Compose building blocks for a TV interface driven by a remote's D-pad. FocusCard is the
 * base. It tracks focus through a single interaction source, paints its background and border from
 * that focus, and hands the focused flag to its content. PosterCard and SideListItem build on
 * FocusCard. The text fields and the dialog and error buttons are wrapped in focusHighlight
 * instead. PinDialog keeps its own entry and refusal state and never closes itself after an
 * accepted PIN, so the caller must stop composing it.
 */
package com.draviria.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.draviria.app.ui.theme.accent
import com.draviria.app.ui.theme.danger
import com.draviria.app.ui.theme.focusHighlight
import com.draviria.app.ui.theme.surface1
import com.draviria.app.ui.theme.surface2
import com.draviria.app.ui.theme.textMuted

/**
 * A card that can take D-pad focus: a click (OK), an optional long press, and an accent border
 * while focused or selected. [content] is told whether the card has focus.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FocusCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    selected: Boolean = false,
    cornerRadius: Int = 12,
    content: @Composable (focused: Boolean) -> Unit,
) {
    // One interaction source goes to both combinedClickable and focusable. This lets the focus
    // state below see the focus events that focusable emits.
    val interaction = remember { MutableInteractionSource() }
    // This becomes true while the card holds D-pad focus and drives the background, the border and
    // the flag passed to content.
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(cornerRadius.dp)
    // clip comes before background so the fill follows the rounded corners. indication = null
    // removes the press ripple, which leaves the background and border as the only feedback. The
    // border is 0.dp and transparent unless the card is focused or selected.
    Box(
        modifier
            .clip(shape)
            .background(if (focused) surface2 else surface1)
            .border(if (focused || selected) 2.dp else 0.dp, if (focused || selected) accent else Color.Transparent, shape)
            .combinedClickable(interactionSource = interaction, indication = null, onLongClick = onLongClick, onClick = onClick)
            .focusable(interactionSource = interaction)
    ) { content(focused) }
}

/** A poster with its title below; a favourite mark and a watched bar when given. */
@Composable
fun PosterCard(
    title: String,
    subtitle: String?,
    poster: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    favourite: Boolean = false,
    progress: Float = 0f,
) {
    // The corner radius is 10 instead of FocusCard's default of 12. The focused flag only changes
    // how many lines the title may take.
    FocusCard(onClick, modifier, onLongClick, cornerRadius = 10) { focused ->
        Column {
            // aspectRatio 2/3 gives a portrait box: a card 120.dp wide gets a poster area 180.dp
            // tall. surface2 shows behind the image while it loads, or when there is none.
            Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f).background(surface2)) {
                // Crop fills the whole 2:3 box and trims whatever does not fit, so posters of
                // other shapes are never letterboxed.
                AsyncImage(model = poster, contentDescription = title, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                // The favourite mark is stacked over the image's top-right corner.
                if (favourite) Icon(Icons.Filled.Favorite, "Favourite", tint = accent, modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).size(18.dp))
                // The bar is drawn only for progress above zero, so unwatched items carry no empty
                // bar. The value is read as a fraction, 0.5f being half watched.
                if (progress > 0f) LinearProgressIndicator(progress = { progress }, color = accent, modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth())
            }
            Column(Modifier.padding(8.dp)) {
                // A focused card lets the title run to three lines, and an unfocused one cuts it
                // to one with an ellipsis.
                Text(title, maxLines = if (focused) 3 else 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
                // A null or blank subtitle adds no line, which keeps the card height down to
                // poster plus title.
                if (!subtitle.isNullOrBlank()) Text(subtitle, color = textMuted, maxLines = 1, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** One row of a side list (groups, categories, seasons), with a count or other short text at its end. */
@Composable
fun SideListItem(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    trailing: String? = null,
) {
    // selected comes from the caller, so the current group keeps its accent border even while
    // focus is elsewhere.
    FocusCard(onClick, modifier.fillMaxWidth(), selected = selected, cornerRadius = 8) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title all the space the trailing text does not need. A long
            // title is ellipsized and never pushes the count off the row.
            Text(title, color = if (selected) accent else MaterialTheme.colorScheme.onSurface, maxLines = 1,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            // With no trailing text, the title fills the whole row.
            if (trailing != null) Text(trailing, color = textMuted, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** A text field that a remote's D-pad can reach: the focus ring shows where it is. */
@Composable
fun TvTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    // The placeholder lambda is built only when a placeholder is given. Otherwise null is passed
    // and the field shows none.
    OutlinedTextField(
        value = value, onValueChange = onValueChange, label = { Text(label) }, singleLine = true,
        placeholder = placeholder?.let { { Text(it, color = textMuted) } },
        keyboardOptions = keyboardOptions, modifier = modifier.focusHighlight(RoundedCornerShape(6.dp)),
    )
}

/**
 * A one-line search box with a magnifier icon. The caller holds the query and gets each edit
 * through onQueryChange.
 */
@Composable
fun SearchField(query: String, onQueryChange: (String) -> Unit, modifier: Modifier = Modifier, placeholder: String = "Search") {
    OutlinedTextField(
        value = query, onValueChange = onQueryChange, singleLine = true,
        leadingIcon = { Icon(Icons.Filled.Search, null) }, placeholder = { Text(placeholder, color = textMuted) },
        modifier = modifier.focusHighlight(RoundedCornerShape(6.dp)),
    )
}

/**
 * A centred error message in the danger colour, with a retry button only when onRetry is given.
 */
@Composable
fun ErrorState(message: String, onRetry: (() -> Unit)? = null) {
    Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.Center, Alignment.CenterHorizontally) {
        Text(message, color = danger, style = MaterialTheme.typography.bodyLarge)
        // When there is no retry callback, the spacer and button are left out entirely, not just
        // disabled.
        if (onRetry != null) {
            Spacer(Modifier.height(12.dp))
            Button(onClick = onRetry, modifier = Modifier.focusHighlight(CircleShape)) { Text("Try again") }
        }
    }
}

/**
 * A full-size centred spinner with a muted caption below it.
 */
@Composable
fun LoadingState(message: String) {
    Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
        CircularProgressIndicator(color = accent)
        Spacer(Modifier.height(12.dp))
        Text(message, color = textMuted)
    }
}

/**
 * A section heading with 16.dp side and 8.dp vertical padding.
 */
@Composable
fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
}

/**
 * Asks for a PIN. [onSubmit] says whether it was accepted; a refused PIN is cleared with a note.
 * A [required] prompt has no Cancel.
 */
@Composable
fun PinDialog(
    title: String,
    confirmLabel: String,
    required: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Boolean,
    hint: String? = null,
) {
    // The entered digits live only while the dialog stays in composition. A new dialog starts
    // empty.
    var pin by remember { mutableStateOf("") }
    // This is set after a refused submit and cleared by the next edit, so "Wrong PIN" disappears
    // as soon as typing resumes.
    var refused by remember { mutableStateOf(false) }
    // A required prompt ignores back and outside taps, so only an accepted PIN lets the caller
    // close it.
    AlertDialog(
        onDismissRequest = { if (!required) onDismiss() },
        title = { Text(title) },
        text = {
            Column {
                if (hint != null) Text(hint, color = textMuted, modifier = Modifier.padding(bottom = 12.dp))
                // Non-digits are dropped and the result is cut to 8. Typing "12a34" keeps "1234",
                // and pasting "1234567890" keeps "12345678".
                OutlinedTextField(
                    value = pin, onValueChange = { pin = it.filter(Char::isDigit).take(8); refused = false },
                    label = { Text("PIN") }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                // The note is shown between a refusal and the next keystroke.
                if (refused) Text("Wrong PIN", color = danger, modifier = Modifier.padding(top = 8.dp))
            }
        },
        confirmButton = {
            Button(onClick = { if (!onSubmit(pin)) { refused = true; pin = "" } }, enabled = pin.isNotEmpty(),
                modifier = Modifier.focusHighlight(CircleShape)) { Text(confirmLabel) }
        },
        dismissButton = if (required) null else ({ TextButton(onClick = onDismiss, modifier = Modifier.focusHighlight(CircleShape)) { Text("Cancel") } }),
    )
}
