/*
 * Loads the active server's channels and genres, narrows them by adult state and selected group to
 * at most 40, then fetches each shown channel's day guide at the same time into a map keyed by
 * channel id. Wide screens turn entries into minutes from the day's midnight. Their channel rows
 * share one ScrollState and compose only a window of minutes around the scrolled position. Pan and
 * "Now" requests travel through a counter-keyed state so each one reruns its effect. Picking a
 * programme fills `picked`, which shows ProgrammeSheet, and the booking text it returns is shown
 * in a dialog. Adult genres go through PinDialog first.
 */
package com.draviria.app.ui.screens

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.draviria.app.data.FavoriteKind
import com.draviria.app.data.Repository
import com.draviria.app.data.guideDayResult
import com.draviria.app.player.PlaybackQueue
import com.draviria.app.player.dayLabel
import com.draviria.app.portal.Channel
import com.draviria.app.portal.EpgEntry
import com.draviria.app.portal.Genre
import com.draviria.app.ui.CategoryScaffold
import com.draviria.app.ui.FocusCard
import com.draviria.app.ui.PinDialog
import com.draviria.app.ui.theme.accent
import com.draviria.app.ui.theme.textMuted
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Width of one minute of programme time in the grid. */
val MINUTE_WIDTH = 4.dp

/** Height of one channel row in the grid. */
val ROW_HEIGHT = 64.dp

/** One programme placed in the grid: minutes from the day's start. */
data class Programme(val entry: EpgEntry, val startMinute: Int, val endMinute: Int)

/**
 * This caps the rows of the grid or list. Because one guide fetch is started per shown channel, it
 * also caps those parallel requests at 40.
 */
private const val GUIDE_CHANNELS = 40

/** Midnight of today plus [offset] days. */
private fun dayStartOf(offset: Int): Long = Calendar.getInstance().apply {
    // Calendar rolls over months and years, and negative offsets go back in time. An offset of -1
    // on the first of a month gives midnight on the last day of the month before, in local time.
    add(Calendar.DAY_OF_YEAR, offset)
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

/**
 * The TV Guide tab: channels against time for a chosen day (the day strip), narrowed by the genre
 * column; a programme opens a sheet to watch or record it, a channel plays live. Narrow screens
 * get the at-a-glance list of what is on at the chosen moment instead of the grid.
 */
@Composable
fun GuideScreen() {
    val context = LocalContext.current
    val repo = remember { Repository.get(context) }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val active = repo.activeServer.collectAsState()
    val adultUnlocked by repo.adultUnlocked.collectAsState()
    val allChannels = remember { mutableStateOf<List<Channel>>(emptyList()) }
    val favourites = remember { mutableStateOf<Set<String>>(emptySet()) }
    val recentIds = remember { mutableStateOf<List<String>>(emptyList()) }
    var genres by remember { mutableStateOf<List<Genre>>(emptyList()) }
    // Group ids mix genre ids with the markers "__all__", "__fav__" and "__recent__". null is
    // treated like "__all__".
    val selectedGroup = remember { mutableStateOf<String?>("__all__") }
    val pinPromptFor = remember { mutableStateOf<Genre?>(null) }
    var dayOffset by remember { mutableIntStateOf(0) }
    var guide by remember { mutableStateOf<Map<String, List<EpgEntry>>>(emptyMap()) }
    var picked by remember { mutableStateOf<Pair<Channel, EpgEntry>?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // first is a counter that grows with each request, so two identical pans in a row still change
    // the effect key. second is the minutes to pan, with 0 for "Now".
    var panRequest by remember { mutableStateOf(0 to 0) }
    // This is the moment the narrow list shows. It is the current time for today and 20:00 of the
    // chosen day otherwise.
    val moment = remember { mutableStateOf(System.currentTimeMillis()) }
    val scroll = rememberScrollState()
    val density = LocalDensity.current
    val entryRequester = remember { FocusRequester() }

    // Keyed on the server id, so everything reloads when the active server changes. Nothing
    // happens while no server is active.
    LaunchedEffect(active.value?.id) {
        val sv = active.value ?: return@LaunchedEffect
        // A failed channel or genre load leaves an empty list instead of an error.
        allChannels.value = runCatching { repo.channels() }.getOrDefault(emptyList())
        // Adult genres are dropped from the side list whenever hideAdultContent is on, whatever
        // the unlock state.
        genres = runCatching { repo.genres() }.getOrDefault(emptyList()).filterNot { it.adult && repo.prefs.hideAdultContent }
        favourites.value = repo.favorites(FavoriteKind.CHANNEL).map { it.itemId }.toSet()
        recentIds.value = repo.prefs.recentChannels(sv.id)
        // The stored group is applied only when one exists. Otherwise the selection stays
        // "__all__".
        repo.prefs.lastGenre(sv.id)?.let { selectedGroup.value = it }
    }
    // Adult channels appear only when unlocked and not hidden by preference. Either condition
    // alone keeps them out of every group.
    val adultAllowed = adultUnlocked && !repo.prefs.hideAdultContent
    val pool = allChannels.value.filter { adultAllowed || !it.adult }
    // The recent group follows the order of recentIds and drops ids missing from the pool.
    // take(40) then applies to every group alike.
    val shown = when (val g = selectedGroup.value) {
        null, "__all__" -> pool
        "__fav__" -> pool.filter { it.id in favourites.value }
        "__recent__" -> recentIds.value.mapNotNull { id -> pool.firstOrNull { it.id == id } }
        else -> pool.filter { it.genreId == g }
    }.take(GUIDE_CHANNELS)
    // This is recomputed on each recomposition from the current clock and dayOffset.
    val dayStart = dayStartOf(dayOffset)
    // The day's guide of the channels shown, fetched side by side.
    LaunchedEffect(shown.map { it.id }, dayOffset) {
        // Each shown channel's request runs in its own async, and awaitAll keeps the channel
        // order. The results become the id-to-entries map. A change of shown ids or day cancels a
        // running fetch and starts again.
        guide = coroutineScope { shown.map { async { repo.guideDayResult(it.id, dayOffset) } }.awaitAll() }.toMap()
        // For another day, the moment is 20 hours after midnight (20 × 3,600,000 ms), which is
        // 20:00.
        moment.value = if (dayOffset == 0) System.currentTimeMillis() else dayStart + 20 * 3_600_000L
    }
    // This runs once per day change and is told whether the day is today.
    LaunchedEffect(dayOffset) { scrollToNow(dayOffset == 0, System.currentTimeMillis(), dayStart, density, scroll) }
    // This runs once per new panRequest value, which is why the counter in its first half matters.
    LaunchedEffect(panRequest) { panGuide(panRequest, dayOffset == 0, System.currentTimeMillis(), dayStart, scroll, density) }

    // The queue holds every shown channel and starts at the chosen one. A channel no longer in the
    // list gives index -1, which is raised to 0, the first channel.
    fun play(channel: Channel) = PlaybackQueue.play(context, shown.map { it.toPlayable() }, shown.indexOf(channel).coerceAtLeast(0))
    // The formatters are kept across recompositions. "EEE d" gives a short weekday and day of
    // month, such as "Mon 3".
    val dayName = remember { SimpleDateFormat("EEE d", Locale.getDefault()) }
    val clock = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    // A genre id that matches no loaded genre falls back to "Channels".
    val groupTitle = when (selectedGroup.value) {
        null, "__all__" -> "All channels"; "__fav__" -> "Favourites"; "__recent__" -> "Recently watched"
        else -> genres.firstOrNull { it.id == selectedGroup.value }?.title ?: "Channels"
    }
    CategoryScaffold("TV Guide", "$groupTitle · ${dayLabel(dayName, dayOffset)}", { closeMenu ->
        LazyColumn {
            item { AllChannelsSideItem(active, repo, closeMenu, Modifier, selectedGroup, allChannels, adultAllowed) }
            item { FavouritesSideItem(active, repo, closeMenu, Modifier, selectedGroup, favourites) }
            item { RecentSideItem(active, repo, closeMenu, Modifier, selectedGroup, recentIds) }
            // Counts come from every channel, including adult ones, grouped by genre id. Channels
            // without a genre count under "".
            val counts = allChannels.value.groupingBy { it.genreId.orEmpty() }.eachCount()
            // GuideGenreItem returns a composable that takes the item scope and index, and it is
            // invoked at once with this and it. The same pattern appears in the day strip, the
            // list and the watch label.
            items(genres.size) { GuideGenreItem(genres, adultAllowed, counts, active, repo, closeMenu, Modifier, selectedGroup, pinPromptFor)(this, it) }
        }
    }) {
        Column(Modifier.fillMaxSize().padding(12.dp)) {
            // 29 days, from two weeks back to two weeks ahead. Index 14 is today.
            val days = (-14..14).toList()
            // Starting at index 12 puts the day two before today first, so today is the third
            // visible chip.
            LazyRow(state = androidx.compose.foundation.lazy.rememberLazyListState(initialFirstVisibleItemIndex = 12)) {
                items(days.size) { DayStripItem(days, dayOffset, { dayOffset = it }, { dayLabel(dayName, it) })(this, it) }
            }
            Row {
                // These buttons scroll the shared grid by an hour either way. In the narrow list
                // they have no visible effect.
                TextButton(onClick = { scope.launch { scrollGuideByMinutes(scroll, density, -60) } }) { Text("« 1 h") }
                // Delta 0 marks a "Now" request for panGuide.
                TextButton(onClick = { panRequest = panRequest.first + 1 to 0 }) { Text("Now") }
                TextButton(onClick = { scope.launch { scrollGuideByMinutes(scroll, density, 60) } }) { Text("1 h »") }
            }
            // Screens under 600.dp wide get the list instead of the grid.
            if (LocalConfiguration.current.screenWidthDp < 600) {
                LazyColumn {
                    items(shown.size) {
                        // Picking a channel with no programme at the moment does nothing.
                        GuideAtAGlanceItem(shown, guide, entryRequester, { at, ch -> if (at != null) picked = ch to at }, ::play,
                            moment, repo::logoUrl, clock)(this, it)
                    }
                }
            } else {
                val minutePx = with(density) { MINUTE_WIDTH.toPx() }
                // This is the first composed minute, one hour before the left edge. With density
                // 2, a minute is 8px, so a scroll of 4800px is minute 600 (10:00) and from is 540.
                val from = (scroll.value / minutePx).toInt() - 60
                // This adds the hour before, the minutes one screen width spans and an hour after.
                // A 960.dp screen at density 2 spans 240 minutes, so to = 540 + 60 + 240 + 60 =
                // 900, composing 09:00 to 15:00.
                val to = from + 60 + (LocalConfiguration.current.screenWidthDp * density.density / minutePx).toInt() + 60
                val now = System.currentTimeMillis()
                // Minutes count from the chosen day's midnight and are truncated toward zero. A
                // programme starting 23:30 the night before gets -30, and ProgrammeBand clamps it.
                val programmes = guide.mapValues { (_, list) ->
                    list.map { Programme(it, ((it.startMillis - dayStart) / 60_000).toInt(), ((it.stopMillis - dayStart) / 60_000).toInt()) }
                }
                LazyColumn {
                    // Only today passes a current minute, so other days mark no programme as on
                    // now. Left and right edge pans ask for 30 minutes back or forward.
                    items(shown.size) { i ->
                        GuideRow(shown, i, programmes, dayStart, scroll, from, to,
                            if (dayOffset == 0) ((now - dayStart) / 60_000).toInt() else null, entryRequester, repo::logoUrl, ::play,
                            { ch, p -> picked = ch to p.entry },
                            { panRequest = panRequest.first + 1 to -30 }, { panRequest = panRequest.first + 1 to 30 })
                    }
                }
            }
        }
    }

    // onDone clears the sheet and passes its result on. Watching returns null, so no dialog
    // follows.
    picked?.let { (channel, entry) -> ProgrammeSheet(context, channel, entry, clock, onDone = { picked = null; message = it }) }
    message?.let {
        AlertDialog(onDismissRequest = { message = null }, confirmButton = { TextButton(onClick = { message = null }) { Text("OK") } },
            title = { Text("Booking") }, text = { Text(it) })
    }
    // An accepted PIN unlocks adult content, selects the genre and closes the prompt. A refused
    // one stays open and PinDialog clears the entry.
    pinPromptFor.value?.let { genre ->
        PinDialog("Parental PIN", "Unlock", false, onDismiss = { pinPromptFor.value = null }, onSubmit = { pin ->
            repo.checkAdultPin(pin).also { if (it) { repo.setAdultUnlocked(true); selectedGroup.value = genre.id; pinPromptFor.value = null } }
        })
    }
}

/** A programme's sheet: watch it (from its start once it has begun) or record / schedule it. */
@Composable
private fun ProgrammeSheet(context: Context, channel: Channel, entry: EpgEntry, clock: SimpleDateFormat, onDone: (String?) -> Unit) {
    // The time is read once per composition, and both button conditions test against it.
    val now = System.currentTimeMillis()
    val live = entry.isLiveAt(now)
    AlertDialog(
        onDismissRequest = { onDone(null) },
        title = { Text(entry.title) },
        text = {
            Column {
                Text("${channel.name} · ${clock.format(entry.startMillis)}–${clock.format(entry.stopMillis)}", color = textMuted)
                entry.description?.let { Text(it, modifier = Modifier.padding(top = 8.dp)) }
            }
        },
        confirmButton = {
            Row {
                // Watch is offered only once the programme has started. A past programme gets only
                // this button.
                if (entry.startMillis <= now) TextButton(onClick = { playFromStart(context, channel, entry); onDone(null) }) {
                    ProgrammeWatchLabel(live)(this)
                }
                // Booking is offered until the programme ends. A live programme shows both
                // buttons, and a future one shows only Schedule.
                if (entry.stopMillis > now) TextButton(onClick = { onDone(book(context, channel, entry)) }) {
                    // The label depends on whether the programme is running now. Either way,
                    // book's returned text goes to onDone for the message dialog.
                    Text(if (live) "Record" else "Schedule", color = accent)
                }
            }
        },
        dismissButton = { TextButton(onClick = { onDone(null) }) { Text("Close") } },
    )
}

/** A channel's name at the start of its row; OK plays it live. */
@Composable
fun ChannelCell(channel: Channel, logo: String?, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // A fixed 160.dp width keeps every row's name column the same, whatever the name length.
    FocusCard(onClick, modifier.width(160.dp).fillMaxHeight().padding(2.dp), cornerRadius = 6) {
        Column(Modifier.padding(8.dp)) {
            Text(channel.name, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
            // The number line is shown only when no logo URL is given.
            if (logo == null) Text(channel.number, color = textMuted, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * A channel's programmes laid against time, sharing [scroll] with every other row; only those in
 * the minutes [composeFrom]..[composeTo] are composed. Left or right on the first or last one pans.
 */
@Composable
fun ProgrammeBand(
    channel: Channel, programmes: List<Programme>, dayStart: Long, scroll: ScrollState, composeFrom: Int, composeTo: Int,
    nowMinute: Int?, onPick: (Channel, Programme) -> Unit, panLeft: (Programme) -> Unit, panRight: (Programme) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each row attaches its own horizontalScroll to the same ScrollState, so scrolling any row
    // moves every row and the grid stays aligned in time.
    Box(modifier.horizontalScroll(scroll)) {
        // A whole day is 4.dp × 1440 = 5760.dp wide, whether or not every programme is composed.
        Box(Modifier.width(MINUTE_WIDTH * 24 * 60).fillMaxHeight()) {
            // This keeps programmes that overlap the window. With a window of 540 to 900, one
            // running 500 to 560 is kept and one running 900 to 960 is not.
            val visible = programmes.filter { it.endMinute > composeFrom && it.startMinute < composeTo }
            visible.forEach { p ->
                val start = p.startMinute.coerceAtLeast(0)
                // Drawing is clamped to the day. A programme from -30 to 45 is drawn from minute 0
                // to 45.
                val end = p.endMinute.coerceAtMost(24 * 60)
                // A programme clamped to zero or negative length, lying wholly outside the day, is
                // skipped.
                if (end <= start) return@forEach
                // This uses the unclamped minutes, and the end minute is excluded, so a programme
                // ending at the current minute is not marked as on now.
                val onNow = nowMinute != null && nowMinute in p.startMinute until p.endMinute
                // Each card is placed absolutely by its start minute, at 4.dp a minute, and its
                // width matches its length.
                FocusCard({ onPick(channel, p) },
                    Modifier.offset(x = MINUTE_WIDTH * start).width(MINUTE_WIDTH * (end - start)).fillMaxHeight().padding(2.dp)
                        .onPreviewKeyEvent {
                            // A left press on the first composed programme asks for a pan while
                            // the key still moves focus normally.
                            if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionLeft && p == visible.first()) panLeft(p)
                            if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionRight && p == visible.last()) panRight(p)
                            // Returning false lets the key event continue to normal focus movement
                            // after any pan request.
                            false
                        },
                    selected = onNow, cornerRadius = 6) {
                    Text(p.entry.title, maxLines = 2, overflow = TextOverflow.Ellipsis, color = if (onNow) accent else textMuted,
                        style = MaterialTheme.typography.labelMedium, modifier = Modifier.background(androidx.compose.ui.graphics.Color.Transparent).padding(6.dp))
                }
            }
        }
    }
}
