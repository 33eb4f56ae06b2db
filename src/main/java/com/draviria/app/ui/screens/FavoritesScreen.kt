/*
 * Shows a Favourites screen with up to three horizontal poster rows: unfinished items, favourite
 * films and favourite series, all loaded from the repository. Each loaded list is mapped into
 * RowItem values that carry the click action and the removal action. PosterRow draws one row,
 * reports which poster has focus and passes Up and Down key presses back to move(). move() picks
 * the neighbouring visible row and sets focusedRow, and that row then asks the remembered poster
 * to take focus. A hold opens a confirmation dialog; confirming runs the item's removal, and
 * bumping resumeVersion restarts the load effect.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.draviria.app.data.FavoriteEntry
import com.draviria.app.data.FavoriteKind
import com.draviria.app.data.Repository
import com.draviria.app.data.ResumeEntry
import com.draviria.app.player.PlayableItem
import com.draviria.app.player.PlaybackQueue
import com.draviria.app.portal.PortalItem
import com.draviria.app.data.episodeForResume
import com.draviria.app.ui.CastButton
import com.draviria.app.ui.PosterCard
import com.draviria.app.ui.SectionTitle
import com.draviria.app.ui.theme.focusHighlight
import com.draviria.app.ui.theme.textMuted
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Row identifiers used as keys for focusedRow and rowIndices; the on-screen order comes from
 * rowOrder, not from these values.
 */
private const val ROW_MOVIES = 1
private const val ROW_RESUME = 0
private const val ROW_SERIES = 2

@Composable
fun FavoritesScreen() {
    val context = LocalContext.current
    // remember keeps Repository.get from running again on every recomposition.
    val repository = remember { Repository.get(context) }
    val scope = rememberCoroutineScope()
    val activeServer by repository.activeServer.collectAsState()

    var resume by remember { mutableStateOf<List<ResumeEntry>>(emptyList()) }
    var movies by remember { mutableStateOf<List<FavoriteEntry>>(emptyList()) }
    var series by remember { mutableStateOf<List<FavoriteEntry>>(emptyList()) }
    // When not null, the series detail dialog is shown for this item instead of the rows handling
    // clicks.
    var seriesDetail by remember { mutableStateOf<PortalItem?>(null) }
    var resumeVersion by remember { mutableStateOf(0) }   // bump to reload after a change
    // The itemKey of the episode being re-resolved; while it is set, other episode opens are
    // ignored and the blocking overlay is shown.
    var opening by remember { mutableStateOf<String?>(null) }
    // The row that should pull focus to its remembered poster; move() sets it and PosterRow clears
    // it once that poster loses focus.
    var focusedRow by remember { mutableStateOf<Int?>(null) }
    // The last focused poster index for each row, so returning to a row lands on the same poster;
    // PosterRow clamps a stale index if the row has shrunk.
    val rowIndices = remember { mutableStateMapOf<Int, Int>() }
    // The item whose removal is waiting for confirmation in the dialog below.
    var pendingRemove by remember { mutableStateOf<RowItem?>(null) }
    val adultUnlocked by repository.adultUnlocked.collectAsState()

    // Reload the rows when the server, the reload counter or the adult lock changes.
    LaunchedEffect(activeServer?.id, resumeVersion, adultUnlocked) {
        // The three loads run one after another, and each is wrapped on its own, so one failing
        // call leaves only its row empty.
        resume = runCatching { repository.continueWatching() }.getOrDefault(emptyList())
        movies = runCatching { repository.favorites(FavoriteKind.MOVIE) }.getOrDefault(emptyList())
        series = runCatching { repository.favorites(FavoriteKind.SERIES) }.getOrDefault(emptyList())
    }

    // The fallback's lookupIds is the text after the last colon in itemKey, kept only if it is not
    // blank and is all digits: "episode:123" gives ["123"], "movie:abc" gives an empty list, and a
    // key with no colon is tested whole.
    fun openResume(r: ResumeEntry) {
        // Non-episodes play straight from the saved entry. An episode is re-resolved first;
        // if that fails the saved entry is played instead.
        val fallback = PlayableItem(
            id = r.itemKey,
            title = r.name,
            subtitle = r.subtitle,
            cmd = r.cmd,
            live = false,
            episode = r.episode,
            poster = r.poster,
            adult = r.adult,
            lookupIds = r.itemKey.substringAfterLast(':').takeIf { it.isNotBlank() && it.all(Char::isDigit) }
                ?.let { listOf(it) }
                .orEmpty(),
            resumeKey = r.itemKey
        )
        // Keys that don't start with "episode:" skip resolution and play the saved entry at once.
        if (!r.itemKey.startsWith("episode:")) {
            PlaybackQueue.playSingle(context, fallback)
            return
        }
        // Only one episode is resolved at a time; a second press while one is pending does
        // nothing.
        if (opening != null) return
        opening = r.itemKey
        scope.launch {
            // Cancellation is rethrown so the coroutine stops with its scope instead of playing
            // the fallback; any other exception becomes null and falls through to the saved entry.
            val fresh = try {
                repository.episodeForResume(r)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // opening is cleared before playback starts, which removes the overlay whether or not
            // resolution succeeded.
            opening = null
            PlaybackQueue.playSingle(context, fresh ?: fallback)
        }
    }

    // With no saved subtitle, the percentage is truncated: progress 0.375 gives 37, shown as "37%
    // watched". Unlike the favourite rows, clearResume is called directly rather than in a
    // coroutine.
    val resumeItems = resume.map { r ->
        RowItem(
            key = r.itemKey,
            title = r.name,
            subtitle = r.subtitle ?: "${(r.progress * 100).toInt()}% watched",
            poster = r.poster,
            progress = r.progress,
            // Clears the saved position and reloads the rows.
            onLongClick = {
                repository.clearResume(r.itemKey)
                resumeVersion++
            },
            removeLabel = "Remove from Continue watching",
            removeQuestion = "Forget how far you had got, and take this off the row? The film " +
                "or episode itself stays where it is.",
            onClick = { openResume(r) }
        )
    }
    // Playing a favourite film uses "movie:" plus the item id as its resume key and the bare id as
    // its only lookup id.
    val movieItems = movies.map { f ->
        RowItem(
            key = f.itemId,
            title = f.name,
            subtitle = null,
            poster = f.poster,
            favourite = true,
            onLongClick = {
                scope.launch {
                    // Removal runs in a coroutine, and then the counter bump reloads all three
                    // rows, not just this one.
                    repository.removeFavorite(FavoriteKind.MOVIE, f.itemId)
                    resumeVersion++
                }
            },
            removeLabel = "Remove from Favourites",
            removeQuestion = "Take this film off your favourites? It stays in Movies, and you " +
                "can favourite it again whenever you like.",
            onClick = {
                PlaybackQueue.playSingle(
                    context,
                    PlayableItem(
                        id = f.itemId,
                        title = f.name,
                        cmd = f.cmd,
                        live = false,
                        poster = f.poster,
                        adult = f.adult,
                        lookupIds = listOf(f.itemId),
                        resumeKey = "movie:" + f.itemId
                    )
                )
            }
        )
    }
    // Series entries never play directly; a click builds a PortalItem for the detail dialog,
    // carrying the saved cmd and categoryId.
    val seriesItems = series.map { s ->
        RowItem(
            key = s.itemId,
            title = s.name,
            subtitle = null,
            poster = s.poster,
            favourite = true,
            // Opens the series' detail dialog instead of playing directly.
            onClick = {
                seriesDetail = PortalItem(
                    id = s.itemId,
                    name = s.name,
                    poster = s.poster,
                    isSeries = true,
                    cmd = s.cmd,
                    categoryId = s.categoryId
                )
            },
            onLongClick = {
                scope.launch {
                    // Same removal and reload pattern as films, using the series kind.
                    repository.removeFavorite(FavoriteKind.SERIES, s.itemId)
                    resumeVersion++
                }
            },
            removeLabel = "Remove from Favourites",
            removeQuestion = "Take this series off your favourites? It stays in Series, and you " +
                "can favourite it again whenever you like."
        )
    }

    // Only rows that have items are included, in display order; with no resume entries it is [1,
    // 2], so Up from Movies has nowhere to go.
    val rowOrder = listOfNotNull(
        ROW_RESUME.takeIf { resumeItems.isNotEmpty() },
        ROW_MOVIES.takeIf { movieItems.isNotEmpty() },
        ROW_SERIES.takeIf { seriesItems.isNotEmpty() }
    )
    // When all three lists are empty, a placeholder message is shown instead of any rows.
    val allEmpty = resumeItems.isEmpty() && movieItems.isEmpty() && seriesItems.isEmpty()

    // With rowOrder [0, 2], move(2, -1) finds index 1, gets newIndex 0 and sets focusedRow to 0.
    // move(0, -1) gets -1, which is out of range, so nothing changes. It always returns true, so
    // Up and Down never leave a row through default focus search.
    fun move(row: Int, direction: Int): Boolean {
        val index = rowOrder.indexOf(row)
        val newIndex = index + direction
        // Moving past either end does nothing; the key is still consumed.
        if (index >= 0 && newIndex in rowOrder.indices) {
            focusedRow = rowOrder[newIndex]
        }
        return true
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Favourites",
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.weight(1f)
            )
            // Narrow screens below 600dp get a cast button in the header; wider screens show none
            // here.
            val phone = LocalConfiguration.current.screenWidthDp < 600
            if (phone) {
                CastButton(modifier = Modifier.size(40.dp))
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "Films and series you save, and what you have not finished. Favourite channels are " +
                "under Live TV. Hold OK on a poster to remove it.",
            color = textMuted,
            style = MaterialTheme.typography.labelMedium
        )
        Spacer(Modifier.height(16.dp))

        if (allEmpty) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(260.dp), contentAlignment = Alignment.Center
            ) {
                Text("Nothing saved yet", color = textMuted)
            }
        } else {
            // Each row takes focus only when it is the focused row, and it starts at its
            // remembered index, or 0 if none has been recorded.
            if (resumeItems.isNotEmpty()) {
                SectionTitle("Continue watching")
                PosterRow(
                    items = resumeItems,
                    takeFocus = focusedRow == ROW_RESUME,
                    startIndex = rowIndices[ROW_RESUME] ?: 0,
                    onFocusCleared = { focusedRow = null },
                    onScroll = { rowIndices[ROW_RESUME] = it },
                    onMove = { dir -> move(ROW_RESUME, dir) },
                    onLongClick = { pendingRemove = it }
                )
                Spacer(Modifier.height(18.dp))
            }
            if (movieItems.isNotEmpty()) {
                SectionTitle("Movies")
                PosterRow(
                    items = movieItems,
                    takeFocus = focusedRow == ROW_MOVIES,
                    startIndex = rowIndices[ROW_MOVIES] ?: 0,
                    onFocusCleared = { focusedRow = null },
                    onScroll = { rowIndices[ROW_MOVIES] = it },
                    onMove = { dir -> move(ROW_MOVIES, dir) },
                    onLongClick = { pendingRemove = it }
                )
                Spacer(Modifier.height(18.dp))
            }
            if (seriesItems.isNotEmpty()) {
                SectionTitle("Series")
                PosterRow(
                    items = seriesItems,
                    takeFocus = focusedRow == ROW_SERIES,
                    startIndex = rowIndices[ROW_SERIES] ?: 0,
                    onFocusCleared = { focusedRow = null },
                    onScroll = { rowIndices[ROW_SERIES] = it },
                    onMove = { dir -> move(ROW_SERIES, dir) },
                    onLongClick = { pendingRemove = it }
                )
            }
        }
    }

    // Confirming runs the item's onLongClick, which holds the removal action, and then closes the
    // dialog. A blank question or label falls back to the generic text shown here.
    pendingRemove?.let { item ->
        AlertDialog(
            onDismissRequest = { pendingRemove = null },
            title = { Text(item.title) },
            text = {
                Text(
                    item.removeQuestion.ifBlank {
                        "Take this off the row? Nothing else about it changes."
                    }
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        item.onLongClick?.invoke()
                        pendingRemove = null
                    },
                    modifier = Modifier.focusHighlight(shape = CircleShape)
                ) { Text(item.removeLabel.ifBlank { "Remove" }) }
            },
            // Cancels without removing.
            dismissButton = {
                Button(
                    onClick = { pendingRemove = null },
                    modifier = Modifier.focusHighlight(shape = CircleShape)
                ) { Text("Cancel") }
            }
        )
    }

    // Brief overlay while an episode's stream is resolved before playback opens.
    if (opening != null) {
        // An empty dialog whose dismiss request does nothing, so back or an outside tap cannot
        // close it; it stays until opening is cleared.
        Dialog(onDismissRequest = {}) {}
    }

    // favourite is fixed to true because every series here is a favourite. Toggling removes it,
    // reloads the rows and closes the dialog, all inside the coroutine.
    seriesDetail?.let { show ->
        SeriesDetailDialog(
            item = show,
            categoryId = show.categoryId,
            favourite = true,
            onToggleFavourite = {
                scope.launch {
                    repository.removeFavorite(FavoriteKind.SERIES, show.id)
                    resumeVersion++
                    seriesDetail = null
                }
            },
            onDismiss = { seriesDetail = null }
        )
    }
}

/**
 * One horizontal row of posters. It restores scroll and focus to startIndex when takeFocus turns
 * true, and it reports focus changes and vertical key presses to the caller.
 */
@Composable
private fun PosterRow(
    items: List<RowItem>,
    takeFocus: Boolean,
    startIndex: Int,
    onFocusCleared: () -> Unit,
    onScroll: (Int) -> Unit,
    onMove: (Int) -> Boolean,
    onLongClick: (RowItem) -> Unit
) {
    // The list state is created per row, so the scroll position is rebuilt from startIndex rather
    // than kept across rows.
    val listState = rememberLazyListState()
    // Restore the horizontal scroll position plus the focused poster.
    val target = startIndex.coerceIn(0, if (items.isEmpty()) 0 else items.lastIndex)
    // target clamps startIndex to the list: 7 with five items becomes 4, and an empty list gives
    // 0. Scrolling happens only when the row is asked to take focus, and a failure is ignored.
    LaunchedEffect(takeFocus, target) {
        if (takeFocus) runCatching { listState.scrollToItem(target) }
    }
    LazyRow(
        state = listState,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.focusGroup()
    ) {
        // Keying by item.key keeps each poster's focus state and requester attached to the same
        // item when the lists reload.
        itemsIndexed(items, key = { _, item -> item.key }) { index, item ->
            var focused by remember { mutableStateOf(false) }
            // True only for the poster at target in a row that has been asked to take focus.
            val lifted = { takeFocus && index == target }
            val requester = remember { FocusRequester() }
            // The poster to restore takes focus once its row is asked to take it (Up/Down).
            LaunchedEffect(takeFocus, target) { if (lifted()) runCatching { requester.requestFocus() } }
            Box {
                // A hold goes to the screen's pendingRemove rather than straight to the item's
                // removal, so every removal needs confirmation.
                PosterCard(item.title, item.subtitle, item.poster, onClick = item.onClick, onLongClick = { onLongClick(item) },
                    favourite = item.favourite, progress = item.progress, modifier = Modifier
                    .width(170.dp)
                    .focusRequester(requester)
                    .onFocusChanged { focused = it.isFocused }
                    .onFocusEvent {
                        // Each focused poster records its index so the row can be restored later.
                        if (it.isFocused) {
                            onScroll(index)
                        } else if (lifted()) {
                            onFocusCleared()
                        }
                    }
                    .onPreviewKeyEvent { k ->
                        val isKey = k.type == KeyEventType.KeyDown
                        // Only key-down Up and Down reach onMove, which consumes them; key-up
                        // events and other keys return false and keep their default handling.
                        when {
                            isKey && k.key == Key.DirectionUp -> onMove(-1)

                            isKey && k.key == Key.DirectionDown -> onMove(1)

                            else -> false
                        }
                    })
                // Small "hold for options" hint on the focused poster.
                if (focused) {
                    // The options hint is drawn only while this poster has focus.
                    Icon(
                        imageVector = Icons.Default.MoreVert,
                        contentDescription = "Options",
                        tint = Color.White,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(6.dp)
                            .size(18.dp)
                            .background(Color.Black.copy(alpha = 0.55f), CircleShape)
                            .padding(2.dp)
                    )
                }
            }
        }
    }
}

// ----- Content list model -----------------------------------------------
internal data class RowItem(
    val key: String,
    val title: String,
    val subtitle: String?,
    val poster: String?,
    val progress: Float = 0f,
    val favourite: Boolean = false,
    val onClick: () -> Unit,
    val onLongClick: (() -> Unit)?,
    val removeLabel: String = "Remove",
    val removeQuestion: String = "",
)
