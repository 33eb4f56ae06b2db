package com.draviria.app.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.draviria.app.portal.PortalItem
import com.draviria.app.ui.theme.accent
import com.draviria.app.ui.theme.focusHighlight
import com.draviria.app.ui.theme.surface2
import com.draviria.app.ui.theme.textMuted
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Virtualised poster grid sized from this composable's own `BoxWithConstraints` constraints.
 *
 * The column count adapts to the viewport so a tile keeps a fixed poster aspect
 * (height = width / 0.68) and more columns are used while two rows would not fit the available height.
 *
 * It also drives paging: a snapshot of the last visible item tells us when the user reached the loaded
 * end and triggers [onLoadMore]; a small loading cell is shown while [loadingMore] is set.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MediaGrid(
    items: List<PortalItem>,
    favourites: Set<String>,
    onOpen: (PortalItem) -> Unit,
    onToggleFavourite: (PortalItem) -> Unit,
    loadingMore: Boolean,
    onLoadMore: () -> Unit,
    modifier: Modifier = Modifier,
    /** Caller-owned grid state; defaults to an internal one for callers that don't need it. */
    state: LazyGridState = rememberLazyGridState(),
    /** Per-item watch progress `0f..1f`; a thin bar is drawn over the poster's bottom edge when >0.
     *  Defaults to 0 (no bar). */
    progressFor: (PortalItem) -> Float = { 0f },
) {
    // Trigger paging from the actual scroll position: snapshot the last visible item and ask for the
    // next page once it reaches the loaded end. Relaunched whenever the list grows.
    val itemCount = items.size
    // Relaunched when the item count changes, so the lambda sees the current `items` and
    // `lastIndex`. With an empty list `lastIndex` is -1 and nothing is visible, so no page is
    // requested. The loading cell sits after the last item and also passes the `>= lastIndex`
    // test, so `onLoadMore` can fire again while a page is loading. The caller must tolerate
    // repeated requests.
    LaunchedEffect(state, itemCount) {
        // -1 while no item is laid out.
        snapshotFlow { state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { last -> if (last >= 0 && last >= items.lastIndex) onLoadMore() }
    }

    // When a target index is set and it is not currently visible, scroll it into view.
    // Re-fires only when the target actually changes.
    var appendTargetIndex by remember { mutableIntStateOf(-1) }
    // Keyed on the value only. Setting the same index again does not re-run the effect or
    // re-scroll.
    LaunchedEffect(appendTargetIndex) {
        val idx = appendTargetIndex
        if (idx < 0) return@LaunchedEffect
        val isVisible = state.layoutInfo.visibleItemsInfo.any { it.index == idx }
        // A failed scroll is ignored, so key handling never throws from here.
        if (!isVisible) runCatching { state.scrollToItem(idx) }
    }

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val gap = 12.dp
        // Equals the grid's horizontal content padding, 4dp on each side, so the cell widths
        // computed here match the laid-out cells.
        val pad = 8.dp
        val caption = 58.dp                  // fixed caption height keeps rows aligned regardless of wrap
        val minCell = 120.dp

        // Start from the width-based count, then add columns while two full rows don't fit the height
        // and the cells stay at least minCell wide.
        var n = maxOf(2, ((maxWidth - pad) / 162.dp).toInt())
        // Example: maxWidth 1000dp gives n = max(2, 992/162) = 6 and cellW(6) = (1000 - 8 - 60) /
        // 6 ≈ 155.3dp. rowH(6) ≈ 155.3 / 0.68 + 58 ≈ 286.4dp, so two rows need about 584.8dp.
        fun cellW(count: Int) = (maxWidth - pad - gap * (count - 1)) / count
        fun rowH(count: Int) = cellW(count) / 0.68f + caption
        // Continuing the example with maxHeight 540dp: 584.8 > 540 and cellW(7) ≈ 131.4 ≥ 120, so
        // n becomes 7. Two rows then take about 514.6dp and the loop stops. It always terminates
        // because cellW shrinks as n grows.
        while (rowH(n) * 2 + gap > maxHeight && cellW(n + 1) >= minCell) n++

        LazyVerticalGrid(
            columns = GridCells.Fixed(n), modifier = Modifier.fillMaxSize(), state = state,
            contentPadding = PaddingValues(4.dp),
            verticalArrangement = Arrangement.spacedBy(gap),
            horizontalArrangement = Arrangement.spacedBy(gap),
        ) {
            // Each id and name pair must be unique within `items`, because lazy grids reject
            // duplicate keys.
            itemsIndexed(items, key = { _, item -> "${item.id}-${item.name.hashCode()}" }) { index, item ->
                var focused by remember { mutableStateOf(false) }
                val progress = progressFor(item)
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { focused = it.isFocused }
                        .onPreviewKeyEvent { event ->
                            // D-pad DOWN: bring the item below into view before focus moves there.
                            if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown &&
                                index + n <= items.lastIndex
                            ) {
                                // With a fixed n-column grid, `index + n` is the cell directly
                                // below. The bounds check leaves the target unchanged on the last
                                // row.
                                appendTargetIndex = index + n
                            }
                            // Returning false lets normal focus traversal still handle the key.
                            false
                        }
                        .combinedClickable(
                            onClick = { onOpen(item) },
                            onLongClick = { onToggleFavourite(item) },
                        ),
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(0.68f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(surface2),
                    ) {
                        AsyncImage(
                            model = item.poster, contentDescription = item.name,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                        // Favourites are matched by item id only.
                        if (item.id in favourites) {
                            Text(
                                "\u2605", color = accent,
                                modifier = Modifier.align(Alignment.TopEnd).padding(4.dp),
                            )
                        }
                        if (progress > 0f) {
                            Box(
                                modifier = Modifier
                                    .align(Alignment.BottomStart)
                                    .fillMaxWidth(progress.coerceIn(0f, 1f))
                                    .height(3.dp)
                                    .background(Color.Red),
                            )
                        }
                    }
                    Text(
                        item.name,
                        modifier = Modifier.height(caption).padding(top = 4.dp),
                        color = if (focused) accent else textMuted,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            // Loading cell at the very end while the next page fetches.
            if (loadingMore) item {
                // A single grid cell, one column wide, at index `items.size`.
                Box(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp), color = accent, strokeWidth = 2.dp)
                }
            }
        }
    }
}

/**
 * Details dialog for a grid item. Shows the poster and whatever metadata the item carries
 * (name / year / genre / duration / rating / description / director / actors), the [primaryLabel]
 * action, an optional resume action and a favourite toggle.
 */
@Composable
fun MediaDetailDialog(
    item: PortalItem,
    favourite: Boolean,
    primaryLabel: String,
    onPrimary: () -> Unit,
    onToggleFavourite: () -> Unit,
    onDismiss: () -> Unit,
    /** Optional resume action: watch from the saved position instead of the start.
     *  Shown ONLY when both args are provided. */
    resumeLabel: String? = null,
    onResume: (() -> Unit)? = null,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Optional Resume (watch from saved position) comes BEFORE the main action.
                if (resumeLabel != null && onResume != null) {
                    // Placed before the primary action in the row.
                    Button(
                        onClick = onResume, modifier = Modifier.focusHighlight(CircleShape)) {
                        Text(resumeLabel)
                    }
                    Spacer(Modifier.width(8.dp))
                }
                Button(
                    onClick = onPrimary, modifier = Modifier.focusHighlight(CircleShape)) {
                    Text(primaryLabel)
                }
            }
        },
        dismissButton = {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = onToggleFavourite, modifier = Modifier.focusHighlight(CircleShape)) {
                    Text(if (favourite) "Remove favourite" else "Add favourite")
                }
                Spacer(Modifier.width(8.dp))
                TextButton(
                    onClick = onDismiss, modifier = Modifier.focusHighlight(CircleShape)) {
                    Text("Close")
                }
            }
        },
        title = { Text(item.name, style = MaterialTheme.typography.titleLarge) },
        text = {
            Row(modifier = Modifier.heightIn(max = 340.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Cover, skipped when absent.
                if (!item.poster.isNullOrBlank()) {
                    AsyncImage(
                        model = item.poster, contentDescription = null,
                        modifier = Modifier.width(150.dp).height(220.dp),
                        contentScale = ContentScale.Crop,
                    )
                    Spacer(Modifier.width(16.dp))
                }
                // Scrolls inside the 340dp cap, so a long description does not grow the dialog.
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Year . genre . duration . rating - whichever is populated.
                    val meta = listOfNotNull(
                        item.year?.takeIf { it.isNotBlank() && it != "0" },
                        item.genre?.takeIf { it.isNotBlank() },
                        item.duration?.takeIf { it.isNotBlank() && it != "0" }?.let { "$it min" },
                        item.rating?.takeIf { it.isNotBlank() && it != "0" }?.let { "IMDb $it" },
                    ).joinToString("  ·  ")
                    // Year, duration and rating equal to "0" are treated as absent. When nothing
                    // remains, this line and its spacer are skipped.
                    if (meta.isNotBlank()) {
                        Text(meta, color = accent, style = MaterialTheme.typography.labelMedium)
                        Spacer(Modifier.height(8.dp))
                    }
                    item.description?.takeIf { it.isNotBlank() }?.let {
                        Text(it, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(10.dp))
                    }
                    item.director?.takeIf { it.isNotBlank() }?.let {
                        Text("Director: $it", color = textMuted, style = MaterialTheme.typography.labelSmall)
                    }
                    item.actors?.takeIf { it.isNotBlank() }?.let {
                        Text("Cast: $it", color = textMuted, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        },
    )
}

/**
 * Pull-to-refresh wrapper: drag down at the top of [content] past a threshold and release →
 * [onRefresh] fires, and a small spinner drops in until [refreshing] returns to false.
 *
 * On a device without a touchscreen this is a plain pass-through: [content] is rendered in a Box
 * with no nested-scroll connection attached, so D-pad navigation is untouched.
 */
@Composable
fun PullToRefresh(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Ask PackageManager once whether a touchscreen is present.
    val context = LocalContext.current
    val hasTouch = remember {
        context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_TOUCHSCREEN)
    }
    if (!hasTouch) {
        // Pure D-pad: render the content untouched.
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) { content() }
        // `hasTouch` is remembered, so this branch never flips for the life of this composable.
        // The state and effects below are therefore never skipped on one pass and created on the
        // next.
        return
    }

    val density = LocalDensity.current
    val triggerPx = with(density) { 88.dp.toPx() }
    // Vertical overscroll pull distance (px) accumulated while dragging at the top of the list.
    var pull by remember { mutableFloatStateOf(0f) }
    // The connection below is remembered once. It reads these wrappers to see the latest
    // `refreshing` and `onRefresh` instead of the values from the first composition.
    val currentRefreshing by rememberUpdatedState(refreshing)
    val currentRefresh by rememberUpdatedState(onRefresh)

    // Reset the pull once a refresh ends.
    LaunchedEffect(refreshing) { if (!refreshing) pull = 0f }

    // A pull that is left untouched for a moment without refreshing snaps back.
    LaunchedEffect(pull, refreshing) {
        // Every change to `pull` restarts this effect and cancels the delay. The reset only
        // happens after 700 ms in which the pull has not moved.
        if (pull > 0f && !refreshing) {
            delay(700L)
            pull = 0f
        }
    }

    val nestedScrollConnection = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // While a pull is showing, upward scrolling shrinks the pull first, so the list
                // does not scroll until the pull is back to 0.
                if (!currentRefreshing && pull > 0f && available.y < 0f) {
                    // Upward scroll first takes back an in-progress pull.
                    val used = minOf(pull, -available.y)
                    pull -= used
                    return Offset(0f, -used)
                }
                return Offset.Zero
            }
            override fun onPostScroll(
                consumed: Offset, available: Offset, source: NestedScrollSource,
            ): Offset {
                if (currentRefreshing) return Offset.Zero
                val down = available.y               // >0: downward overscroll left after the list scrolled
                if (down <= 0f) return Offset.Zero
                // The remaining downward overscroll is the pull distance (damped, capped).
                val nowPulling = (pull + down * 0.5f).coerceAtMost(triggerPx * 1.6f)
                pull = nowPulling
                // All downward overscroll is consumed, even past the cap, so parents never receive
                // it.
                return Offset(0f, down)
            }
            // On release: fire the refresh if the pull passed the threshold, then reset the pull.
            override suspend fun onPreFling(available: Velocity): Velocity {
                // Both branches clear the pull. The indicator stays visible only through
                // `refreshing`, which the caller must set. Returning `Velocity.Zero` leaves the
                // whole fling to the list.
                if (!currentRefreshing && pull >= triggerPx) {
                    currentRefresh()
                    pull = 0f
                    return Velocity.Zero
                }
                pull = 0f
                return Velocity.Zero
            }
        }
    }

    // Indicator travel: full travel while refreshing, pull distance otherwise.
    val endOffset = if (refreshing) triggerPx else pull
    // Animated so the spinner eases to the threshold when a refresh starts and the pull itself
    // resets to 0.
    val dropY by animateFloatAsState(endOffset, label = "pullDrop")

    Box(modifier = modifier.nestedScroll(nestedScrollConnection)) {
        // Drawn first so the spinner draws above the content.
        content()
        // Little spinner that drops down from the top by `dropY` while dragging / refreshing.
        if (dropY > 1f && (refreshing || pull > 0f)) {
            // The spinner is removed as soon as neither refreshing nor pulling, without waiting
            // for `dropY` to animate back.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset { IntOffset(0, (dropY - triggerPx).toInt().coerceAtLeast(-triggerPx.toInt())) }
                    .padding(top = 12.dp)
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(surface2),
                contentAlignment = Alignment.Center,
            ) {
                if (refreshing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp), color = accent, strokeWidth = 2.dp)
                } else {
                    // The pull can reach 1.6 × `triggerPx`, so the fraction is clamped to fill the
                    // ring at the threshold.
                    CircularProgressIndicator(
                        progress = { (pull / triggerPx).coerceIn(0f, 1f) },
                        modifier = Modifier.size(20.dp), color = accent, strokeWidth = 2.dp)
                }
            }
        }
    }
}
