/*
 * Shows the live TV screen: a sidebar of channel groups plus All, Favourites and Recently watched,
 * a list of channel cards, an optional guide panel on wide screens, and dialogs for the parental
 * PIN, a channel's day guide and booking confirmations. LiveTvScreen loads the lineup, groups,
 * starred ids and guide data from Repository and keeps them in Compose state. It derives the shown
 * list from the selected group, the adult setting and any channels fetched per group. Card focus,
 * clicks and long presses set previewChannel, guideChannel and pinPrompt, which feed the side
 * panel and the dialogs. DayGuide, GuideList and GuideRow form the guide chain, where a programme
 * either plays from its start through PlaybackQueue or is booked through RecordingScheduler.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.draviria.app.data.FavoriteKind
import com.draviria.app.data.Repository
import com.draviria.app.player.PlaybackQueue
import com.draviria.app.data.fillEpg
import com.draviria.app.data.persistEpgGuide
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.draviria.app.portal.Channel
import com.draviria.app.portal.EpgEntry
import com.draviria.app.portal.Genre
import com.draviria.app.ui.CategoryScaffold
import com.draviria.app.ui.ErrorState
import com.draviria.app.ui.LoadingState
import com.draviria.app.ui.PinDialog
import android.content.Context
import com.draviria.app.data.ScheduledRecording
import com.draviria.app.player.PlayableItem
import com.draviria.app.record.RecordingScheduler
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.ranges.coerceAtLeast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import com.draviria.app.ui.FocusCard
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.ui.graphics.Color
import com.draviria.app.ui.theme.accent
import com.draviria.app.ui.theme.accentDim
import com.draviria.app.ui.theme.textMuted
import java.util.Calendar
import androidx.compose.foundation.layout.PaddingValues
import com.draviria.app.ui.theme.surface2
import kotlinx.coroutines.delay
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.ui.focus.focusProperties
import com.draviria.app.ui.theme.surface1
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/**
 * Sentinel ids for the three built-in views; they share selectedGenre with real genre ids, so
 * every check below compares against all three before treating the value as a real group.
 */
private const val GENRE_ALL = "__all__"
private const val GENRE_FAV = "__fav__"
private const val GENRE_RECENT = "__recent__"
/**
 * How many channels from the top of the shown list get their guide filled on demand; channels
 * further down keep whatever the bulk EPG load returned.
 */
private const val EPG_PREFILL = 60

@Composable
fun LiveTvScreen() {
    val context = LocalContext.current
    val repository = remember { Repository.get(context) }
    val scope = rememberCoroutineScope()
    // A null server short-circuits the whole screen to the "No server selected" state further
    // down.
    val server by repository.activeServer.collectAsState()
    // The guide side panel is only composed at 1000dp of width or more; narrower screens reach the
    // guide through the long-press dialog instead.
    val widePreview = LocalConfiguration.current.screenWidthDp >= 1000
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var channels by remember { mutableStateOf<List<Channel>>(emptyList()) }
    var genres by remember { mutableStateOf<List<Genre>>(emptyList()) }
    var favourites by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Programmes keyed by channel id; nowOn reads the entry live right now from here for card
    // subtitles and queue items.
    var epgCache by remember { mutableStateOf<Map<String, List<EpgEntry>>>(emptyMap()) }
    var selectedGenre by remember { mutableStateOf(GENRE_ALL) }
    var recentIds by remember { mutableStateOf<List<String>>(emptyList()) }
    // Last watched channel for this server, read once per server; the restore effect inside the
    // list scrolls to it and focuses it.
    var restoreChannelId by remember { mutableStateOf<String?>(null) }
    var previewChannel by remember { mutableStateOf<Channel?>(null) }
    // Bumped by Retry and pull-to-refresh; being a key of the load effects, each increment reruns
    // them.
    var reloadKey by remember { mutableStateOf(0) }
    // Channels fetched straight for the selected group when the lineup has none for it; empty
    // whenever no direct fetch is needed.
    var groupChannels by remember { mutableStateOf<List<Channel>>(emptyList()) }
    var loadingGroup by remember { mutableStateOf(false) }
    // Channels reached through hidden adult groups (loaded once adult is allowed).
    var adultChannels by remember { mutableStateOf<List<Channel>>(emptyList()) }
    // The adult genre waiting for a PIN; non-null opens PinDialog at the bottom of this function.
    var pinPrompt by remember { mutableStateOf<Genre?>(null) }
    var guideChannel by remember { mutableStateOf<Channel?>(null) }
    var bookMessage by remember { mutableStateOf<String?>(null) }
    // Id of the card that owns the returnFocus requester; only that one card gets the requester
    // attached.
    var returnFocusId by remember { mutableStateOf<String?>(null) }
    // Set by select() so the next change of list scrolls back to the top instead of keeping the
    // old position.
    var restoreToFirst by remember { mutableStateOf(false) }
    val adultUnlocked by repository.adultUnlocked.collectAsState()
    // Adult groups show only when the preference does not hide them and the session has been
    // unlocked by PIN; hideAdult alone decides whether adult groups appear in the sidebar at all.
    val adultVisible = !repository.prefs.hideAdultContent && adultUnlocked
    val hideAdult = repository.prefs.hideAdultContent
    // A new value here means the repository refreshed its channel cache, which reruns the main
    // load.
    val cacheVersion by repository.channelsRefreshed.collectAsState()

    // Restores per-server memory (recent list, last channel, last group) whenever the active
    // server changes; with no server it leaves the previous values untouched.
    LaunchedEffect(server?.id) {
        val sv = server ?: return@LaunchedEffect
        recentIds = repository.prefs.recentChannels(sv.id)
        restoreChannelId = repository.prefs.lastChannel(sv.id)
        repository.prefs.lastGenre(sv.id)?.let { selectedGenre = it }
    }
    // Main load, rerun on server change, retry or cache refresh; it sets loading first so the
    // screen shows the spinner while channels, genres and starred ids arrive.
    LaunchedEffect(server?.id, reloadKey, cacheVersion) {
        loading = true; error = null
        try {
            channels = repository.channels()
            genres = repository.genres()
            favourites = repository.favorites(FavoriteKind.CHANNEL).map { it.itemId }.toSet()
            // Loading ends before the guide request so the list can render while EPG data is still
            // on its way; an exception from that request still reaches the catch below and sets
            // error.
            loading = false
            epgCache = repository.epg()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { error = e.message ?: "Could not load channels"; loading = false }
    }
    // Starred ids are read again whenever adult visibility flips, since the repository's
    // favourites may differ by that setting; on any failure the current set stays.
    LaunchedEffect(adultVisible) {
        // Reload the starred set whenever adult visibility changes; keep the old one on failure.
        favourites = runCatching {
            repository.favorites(FavoriteKind.CHANNEL).map { it.itemId }.toSet()
        }.getOrDefault(favourites)
    }

    // Null for the built-in views and for an id that is not among the loaded genres, in which case
    // isLocked gives false.
    val currentGenre = genres.firstOrNull { it.id == selectedGenre }
    val locked = isLocked(adultVisible, currentGenre)
    // Per-genre counts over the full lineup, adult channels included; used both for sidebar badges
    // and to detect groups the lineup left empty.
    val counts = remember(channels) { channels.groupingBy { it.genreId }.eachCount() }
    val genreIndex = remember(genres) { genres.associate { it.id to it.title } }
    // Without adult visibility the lineup drops adult-flagged channels; this is also the pool for
    // the "All channels" badge.
    val lineup = remember(channels, adultVisible) { if (adultVisible) channels else channels.filterNot { it.adult } }

    // Groups the lineup has no channels for are fetched directly.
    val needsDirectFetch = selectedGenre != GENRE_ALL && selectedGenre != GENRE_FAV && selectedGenre != GENRE_RECENT && !locked &&
        (counts[selectedGenre] ?: 0) == 0
    // When no direct fetch is needed the group list is cleared and the spinner reset, so channels
    // of an earlier group never linger; a failed fetch yields an empty group.
    LaunchedEffect(selectedGenre, needsDirectFetch, server?.id, reloadKey) {
        if (!needsDirectFetch) { groupChannels = emptyList(); loadingGroup = false; return@LaunchedEffect }
        loadingGroup = true
        // For example, selecting genre "42" with counts["42"] missing triggers
        // channelsInGenre("42") and the result becomes groupChannels.
        groupChannels = runCatching { repository.channelsInGenre(selectedGenre) }.getOrDefault(emptyList())
        loadingGroup = false
    }

    // When adult content is allowed, also load the adult groups that the lineup
    // didn't expose, so the "All channels" view includes them.
    LaunchedEffect(adultVisible, genres, counts, server?.id) {
        if (!adultVisible) { adultChannels = emptyList(); return@LaunchedEffect }
        // Adult groups with no channel in the lineup, e.g. an adult genre whose count is 0, are
        // the only ones fetched here.
        val hidden = genres.filter { it.adult && (counts[it.id] ?: 0) == 0 }
        // Cleared, so channels of an earlier line or lineup never stay beside the new ones.
        if (hidden.isEmpty()) { adultChannels = emptyList(); return@LaunchedEffect }
        // Each hidden group is fetched in turn; a failing group contributes nothing but does not
        // stop the others.
        adultChannels = buildList {
            for (g in hidden) addAll(runCatching { repository.channelsInGenre(g.id) }.getOrDefault(emptyList()))
        }
    }
    // The shown list; every input that can change it is a remember key so the list is rebuilt on
    // any of them.
    val filtered = remember(channels, lineup, groupChannels, adultChannels, selectedGenre, favourites, locked,
        adultVisible, recentIds) {
        // With adult content visible the pool is the full lineup plus the separately fetched adult
        // groups; otherwise it is the filtered lineup.
        val pool = if (adultVisible) channels + adultChannels else lineup
        when {
            locked -> emptyList()
            selectedGenre == GENRE_ALL -> pool
            selectedGenre == GENRE_FAV -> pool.filter { it.id in favourites }
            // Keeps the order of recentIds and drops ids no longer present in the pool, so the
            // count here can be below the sidebar's recent count.
            selectedGenre == GENRE_RECENT -> recentIds.mapNotNull { id -> pool.firstOrNull { it.id == id } }
            else -> {
                // Prefer the genre's channels from the lineup; fall back to the
                // directly fetched group when the lineup has none for this genre.
                val fromChannels = (channels + adultChannels).filter { it.genreId == selectedGenre }
                // Direct-fetch channels are used only when the lineup and adult fetches give
                // nothing for this genre; the adult filter applies to either source.
                val source = fromChannels.ifEmpty { groupChannels }
                if (adultVisible) source else source.filterNot { it.adult }
            }
        }
    }

    // Fetch EPG for the first on-screen channels that have none cached yet.
    LaunchedEffect(filtered, epgCache.isEmpty(), server?.id) {
        // Only the first EPG_PREFILL channels are checked, and only those with no or empty cached
        // entries are requested; e.g. 60 shown with 55 cached asks for 5.
        val missing = filtered.take(EPG_PREFILL).map { it.id }.filter { epgCache[it].isNullOrEmpty() }
        if (missing.isEmpty()) return@LaunchedEffect
        val filled = runCatching { repository.fillEpg(missing) }.getOrDefault(emptyMap())
        if (filled.isEmpty()) return@LaunchedEffect
        // Map addition lets the newly filled entries replace any older ones for the same ids while
        // keeping all others.
        epgCache = epgCache + filled
        // Persisting is best effort; a failure leaves the in-memory cache filled anyway.
        runCatching { repository.persistEpgGuide(repository.activeServerId) }
    }
    // The sidebar omits adult groups only when the preference hides them; after unlock they stay
    // listed but locked until visibility allows them.
    val sidebarGenres = remember(genres, hideAdult) { genres.filterNot { it.adult && hideAdult } }
    // A selected genre absent from the sidebar list, such as a hidden adult one, falls back to the
    // generic "Channels" title.
    val title = when (selectedGenre) {
        GENRE_ALL -> "All channels"; GENRE_FAV -> "Favourites"; GENRE_RECENT -> "Recently watched"
        else -> sidebarGenres.firstOrNull { it.id == selectedGenre }?.title ?: "Channels"
    }
    val listState = rememberLazyListState()
    val errorMessage = error
    // Order matters: no server wins over loading, and loading wins over a stale error.
    when {
        server == null -> ErrorState("No server selected")
        loading -> LoadingState("Loading channels…")
        // Retry bumps reloadKey, which reruns the main load and the direct group fetch.
        errorMessage != null -> ErrorState(errorMessage, onRetry = { reloadKey++ })
        else -> CategoryScaffold("Channels", "$title · ${filtered.size}", {
            // Every sidebar choice persists the group per server and asks for a scroll back to the
            // top.
            fun select(id: String) {
                selectedGenre = id
                restoreToFirst = true
                server?.let { repository.prefs.setLastGenre(it.id, id) }
            }
            RowAction("All channels · ${lineup.size}", selectedGenre == GENRE_ALL, textMuted) { select(GENRE_ALL) }
            RowAction("Favourites · ${favourites.size}", selectedGenre == GENRE_FAV, textMuted) { select(GENRE_FAV) }
            RowAction("Recently watched · ${recentIds.size}", selectedGenre == GENRE_RECENT, textMuted) { select(GENRE_RECENT) }
            sidebarGenres.forEach { genre ->
                RowAction("${genre.title} · ${counts[genre.id] ?: 0}", selectedGenre == genre.id, textMuted) {
                    select(genre.id)
                    // The group is selected first, so the locked message shows behind the PIN
                    // dialog and becomes the group's list once unlocked.
                    if (isLocked(adultVisible, genre)) pinPrompt = genre
                }
            }
        }) {
            Row(Modifier.fillMaxSize()) {
                Column(Modifier.weight(1f).fillMaxHeight().padding(12.dp)) {
                    // A spinner only while a direct fetch runs and nothing else is shown;
                    // returning from the Column skips the list.
                    if (loadingGroup && filtered.isEmpty()) { LoadingState("Loading this group…"); return@Column }
                    if (filtered.isEmpty()) {
                        // Locked beats the other messages; an entirely empty lineup points at the
                        // portal, while an empty single group points at the subscription.
                        val message = when {
                            locked -> "This group is locked. Enter the parental PIN to show it."
                            channels.isEmpty() -> "The portal is reachable but returned no channels.\nThis MAC address is probably not authorised on the portal yet."
                            else -> "The portal lists this group but returned no channels for it.\nYour subscription probably does not include it."
                        }
                        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(message, color = textMuted)
                                if (locked) {
                                    Spacer(Modifier.height(14.dp))
                                    Button(onClick = { pinPrompt = currentGenre }) { Text("Enter PIN") }
                                }
                            }
                        }
                        return@Column
                    }
                    // Pull-to-refresh reuses the retry path by bumping reloadKey.
                    PullToRefresh(loading, { reloadKey++ }, Modifier.fillMaxSize()) {
                        // One requester for the whole list, handed only to the card matching
                        // returnFocusId.
                        val returnFocus = remember { FocusRequester() }
                        LazyColumn(state = listState, modifier = Modifier.fillMaxSize(),
                            contentPadding = androidx.compose.foundation.layout.PaddingValues(4.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Items are keyed by channel id, and Compose requires these keys to be
                            // unique within filtered. Clicking a card queues the whole shown list,
                            // starts at that card's index, then re-reads the stored recent list
                            // for this server.
                            itemsIndexed(filtered, key = { _, channel -> channel.id }) { index, channel ->
                                GridCard(
                                    title = channel.name,
                                    nowPlaying = nowOn(epgCache, channel.id)?.title,
                                    imageUrl = repository.logoUrl(channel.logo),
                                    wide = selectedGenre == GENRE_FAV || selectedGenre == GENRE_RECENT,
                                    subtitle = if (selectedGenre == GENRE_ALL) genreIndex[channel.genreId] ?: "" else "",
                                    isFavorite = channel.id in favourites,
                                    onToggleFav = { toggleFavorite(scope, repository, favourites, channel.id) { favourites = it } },
                                    onClick = {
                                        val playables = filtered.map { it.toPlayable(genreIndex, nowOn(epgCache, it.id)) }
                                        PlaybackQueue.play(context, playables, index)
                                        server?.let { recentIds = repository.prefs.recentChannels(it.id) }
                                    },
                                    onLongClick = { guideChannel = channel },
                                    logoFillRatio = 1f,
                                    focusRequester = if (channel.id == returnFocusId) returnFocus else null,
                                    onFocused = { previewChannel = channel },
                                )
                            }
                        }
                        // Runs after select() changes the group: jump to the top and drop the
                        // return-focus target so the restore effect may run again for the new
                        // list.
                        LaunchedEffect(filtered, selectedGenre) {
                            if (restoreToFirst) { listState.scrollToItem(0); returnFocusId = null; restoreToFirst = false }
                        }
                        // Finds the last watched channel in the shown list, scrolls it into view
                        // and focuses it; when the channel is not in this list nothing happens.
                        LaunchedEffect(restoreChannelId, filtered) {
                            // Bring the last watched channel into view and focus it once.
                            val target = restoreChannelId
                            // A non-null returnFocusId means the restore already happened, so
                            // later list changes do not yank focus back.
                            if (target != null && returnFocusId == null) {
                                val idx = filtered.indexOfFirst { it.id == target }
                                if (idx >= 0) {
                                    returnFocusId = target
                                    listState.scrollToItem(idx)
                                    // Scrolling composes the target card first; requestFocus can
                                    // still fail if the requester is not attached yet, which is
                                    // ignored.
                                    runCatching { returnFocus.requestFocus() }
                                }
                            }
                        }
                    }
                }
                if (widePreview) {
                    // The panel follows the focused card and falls back to the first shown
                    // channel, or to none on an empty list.
                    val preview = previewChannel ?: filtered.firstOrNull()
                    EpgPanel(preview, repository, onRecord = { entry ->
                            if (preview != null) bookMessage = book(context, preview, entry) },
                        onPlay = { entry -> if (preview != null) playFromStart(context, preview, entry) },
                        modifier = Modifier.width(330.dp).fillMaxHeight())
                }
            }
        }
    }
    if (pinPrompt != null) {
        PinDialog("Parental PIN", "Unlock", false, onDismiss = { pinPrompt = null }, onSubmit = { entry ->
            if (repository.checkAdultPin(entry)) { repository.setAdultUnlocked(true); pinPrompt = null; true } else false
        }, hint = "Enter the PIN to show adult groups for the rest of this session.")
    }
    // Long-pressed channel's guide dialog. Play live queues the whole shown list from this
    // channel; coerceAtLeast(0) starts at the first channel when it is no longer listed.
    guideChannel?.let { channel ->
        AlertDialog(
            onDismissRequest = { guideChannel = null },
            confirmButton = {
                TextButton(onClick = {
                    guideChannel = null
                    val playables = filtered.map { it.toPlayable(genreIndex, nowOn(epgCache, it.id)) }
                    val start = filtered.indexOfFirst { it.id == channel.id }
                    PlaybackQueue.play(context, playables, start.coerceAtLeast(0))
                }) { Text("Play live") }
            },
            dismissButton = { TextButton(onClick = { guideChannel = null }) { Text("Close") } },
            title = { Text(channel.name) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // In this dialog a click plays a programme from its start and closes the
                    // dialog, while a long press books it and opens the confirmation.
                    DayGuide(channel, repository, onProgrammeLongClick = { entry ->
                        bookMessage = book(context, channel, entry)
                    }, onProgrammeClick = { entry ->
                        guideChannel = null
                        playFromStart(context, channel, entry)
                    })
                }
            },
        )
    }
    // Confirmation text produced by book(), shown until OK or dismiss.
    bookMessage?.let { message ->
        AlertDialog(onDismissRequest = { bookMessage = null },
            confirmButton = { TextButton(onClick = { bookMessage = null }) { Text("OK") } },
            title = { Text("Booking") },
            text = { Text(message) })
    }
}

// ---------- playback ----------

internal fun playFromStart(context: Context, channel: Channel, entry: EpgEntry) {
    // Plays one programme as a single item; the id joins channel id and start time so each
    // programme is a distinct item, and the archive start is the start in seconds, e.g.
    // 1_700_000_000_000 ms becomes 1_700_000_000.
    PlaybackQueue.playSingle(
        context,
        PlayableItem(
            id = "${channel.id}@${entry.startMillis}",
            title = channel.name,
            subtitle = entry.title,
            cmd = channel.cmd,
            live = true,
            hasArchive = channel.archive,
            archiveStartSeconds = entry.startMillis / 1000,
            programmeTitle = entry.title,
            programmeStartMillis = entry.startMillis,
            programmeStopMillis = entry.stopMillis,
        ),
    )
}

// ---------- schedule ----------

/** Schedule a recording of the entry (starting no earlier than now) and return a confirmation text. */
internal fun book(context: Context, channel: Channel, entry: EpgEntry): String {
    // Reads the repository again from the context rather than taking it as a parameter.
    val repo = Repository.get(context)
    // A programme already running is recorded from now rather than from its listed start.
    val start = maxOf(entry.startMillis, System.currentTimeMillis())
    // The booking is handed to the scheduler before the confirmation text is built, so the text
    // describes what was just scheduled.
    RecordingScheduler.schedule(
        context,
        ScheduledRecording(
            serverId = repo.activeServerId,
            channelId = channel.id,
            channelName = channel.name,
            cmd = channel.cmd,
            title = entry.title,
            startMillis = start,
            stopMillis = entry.stopMillis,
        ),
    )
    val time = SimpleDateFormat("HH:mm", Locale.getDefault())
    // Whole minutes between the clamped start and the stop, never below 1; e.g. 90 s left gives 1
    // min, and 30 s left also gives 1.
    val minutes = ((entry.stopMillis - start) / 60_000).coerceAtLeast(1)
    val net = RecordingScheduler.networkLabel(repo.prefs.recordNetwork)
    // The shown start time is the clamped one, so booking a running programme shows the current
    // time as start.
    return "\"${entry.title}\" on ${channel.name}, ${time.format(Date(start))}–${time.format(Date(entry.stopMillis))} " +
        "($minutes min). Connection allowed: $net.\n\n" +
        "A scheduled recording opens its own stream, so on a line that permits only one " +
        "connection you will not be able to watch while it runs. Manage bookings under Settings."
}

// ---------- shared pieces ----------

internal fun nowOn(epg: Map<String, List<EpgEntry>>, channelId: String): EpgEntry? {
    // Returns the first entry live at this moment, or null when the channel has no cached entries
    // or none covers now.
    val now = System.currentTimeMillis()
    return epg[channelId]?.firstOrNull { it.isLiveAt(now) }
}

/** Build a queue item for a channel, resolving the genre name and current programme. */
internal fun Channel.toPlayable(
    groups: Map<String, String> = emptyMap(),
    now: EpgEntry? = null,
): com.draviria.app.player.PlayableItem =
    com.draviria.app.player.PlayableItem(
        id = id,
        title = name,
        subtitle = null,
        cmd = cmd,
        live = true,
        group = groups[genreId],
        adult = adult,
        nowPlaying = now?.title,
        hasArchive = archive,
        programmeTitle = now?.title,
        programmeStartMillis = now?.startMillis ?: 0L,
        programmeStopMillis = now?.stopMillis ?: 0L,
    )

/**
 * One channel in the list: number, logo (or initials), name and the current programme with its
 * progress, plus in-row guide and favourite actions reached with left/right.
 */
@Composable
fun ChannelRow(
    channel: Channel,
    logoUrl: String?,
    now: EpgEntry?,
    favourite: Boolean,
    onSelect: () -> Unit,
    onOpen: () -> Unit,
    onGuide: () -> Unit,
    onToggleFavourite: () -> Unit,
    first: Boolean = false,
    last: Boolean = false,
    takeFocus: Boolean = false,
    onFocusTaken: () -> Unit = {},
    onWrap: (Boolean) -> Unit = {},
) {
    // Focus target for takeFocus, so a parent can move focus onto this row.
    val focusRequester = remember { FocusRequester() }

    // Selected slot: 0 = card, 1 = guide, 2 = favourite.
    var actionIndex by remember { mutableStateOf(0) }

    // Runs when takeFocus flips to true: tries to focus the row, then tells the parent so it can
    // clear the request.
    LaunchedEffect(takeFocus) {
        if (takeFocus) {
            runCatching { focusRequester.requestFocus() }
            onFocusTaken()
        }
    }

    // D-pad handling on the whole row: left and right move between the card, guide and favourite
    // slots instead of leaving the row.
    val keyHandler = Modifier
        .fillMaxWidth()
        .focusRequester(focusRequester)
        .onFocusChanged {
            // Leaving the row resets the slot, so returning focus always lands on the card itself.
            if (!it.isFocused && !it.hasFocus) actionIndex = 0
        }
        .onPreviewKeyEvent { event ->
            var handled = false
            // Only the first key-down counts; held keys with a repeat count are ignored, so
            // holding right does not race through the slots.
            if (event.type == KeyEventType.KeyDown && event.nativeKeyEvent.repeatCount <= 0) {
                when (event.key) {
                    Key.DirectionRight -> {
                        // Right is always consumed, so focus never leaves the row to the right
                        // even at the favourite slot.
                        if (actionIndex < 2) actionIndex++
                        handled = true
                    }

                    Key.DirectionLeft -> {
                        // Left is consumed only while it moves the slot; at the card slot it
                        // passes through so focus can move to the left.
                        if (actionIndex > 0) {
                            actionIndex--
                            handled = true
                        }
                    }

                    // At the top or bottom edge of the list, let the parent wrap around.
                    Key.DirectionUp -> {
                        // Vertical moves always reset the slot; at the top edge the parent is
                        // asked to wrap, but a single-row list (first and last) lets the key pass.
                        actionIndex = 0
                        // Example: first=true, last=false consumes Up and calls onWrap(true);
                        // first=true, last=true does not wrap.
                        if (first && !last) {
                            onWrap(true)
                            handled = true
                        }
                    }

                    Key.DirectionDown -> {
                        actionIndex = 0
                        if (last && !first) {
                            onWrap(false)
                            handled = true
                        }
                    }

                    else -> Unit
                }
            }
            handled
        }

    // OK acts on the selected slot: slot 1 reports the channel then opens its guide, slot 2
    // toggles the star, anything else opens the channel.
    FocusCard(
        onClick = {
            when (actionIndex) {
                1 -> {
                    onSelect()
                    onGuide()
                }

                2 -> onToggleFavourite()
                else -> onOpen()
            }
        },
        onLongClick = onToggleFavourite,
        modifier = keyHandler,
    ) { focused ->
        // While focused, report this channel once per channel id.
        if (focused) {
            // While focused, onSelect runs once per channel id rather than on every recomposition.
            LaunchedEffect(channel.id) { onSelect() }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = channel.number,
                style = MaterialTheme.typography.labelMedium,
                color = textMuted,
                modifier = Modifier.width(42.dp),
            )
            Box(
                modifier = Modifier
                    .size(width = 52.dp, height = 34.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(surface2),
                contentAlignment = Alignment.Center,
            ) {
                if (!logoUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = logoUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(3.dp),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    // Fallback badge without a logo: the first three letters or digits,
                    // uppercased; e.g. "Sky 1 HD" gives "SKY".
                    val initials = channel.name
                        .filter { it.isLetterOrDigit() }
                        .take(3)
                        .uppercase(Locale.getDefault())
                    Text(
                        text = initials,
                        style = MaterialTheme.typography.labelSmall,
                        color = textMuted,
                    )
                }
            }
            Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                Text(
                    text = channel.name,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (now != null) {
                    Text(
                        text = now.title,
                        style = MaterialTheme.typography.labelSmall,
                        color = textMuted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Progress is read at the time the bar is drawn, so it only moves when the row
                    // is drawn again.
                    LinearProgressIndicator(
                        progress = { now.progressAt(System.currentTimeMillis()) },
                        modifier = Modifier.fillMaxWidth(0.5f).height(2.dp).padding(top = 3.dp),
                        color = accent,
                        trackColor = surface2,
                    )
                }
            }
            // These actions cannot take focus themselves; they light up from actionIndex while the
            // row has focus and still react to touch clicks.
            RowAction(
                icon = "Guide",
                active = focused && actionIndex == 1,
                color = accent,
                onClick = {
                    onSelect()
                    onGuide()
                },
            )
            RowAction(
                icon = if (favourite) "★" else "☆",
                active = focused && actionIndex == 2,
                color = if (favourite) accent else textMuted,
                onClick = onToggleFavourite,
            )
        }
    }
}

// Per-day programme guide for a channel: a row of day chips from two weeks back
// to two weeks ahead, then the loading state, the empty state or the programme list.
@Composable
@Suppress("DEPRECATION")
private fun DayGuide(
    channel: Channel,
    repository: Repository,
    onProgrammeClick: (EpgEntry) -> Unit,
    onProgrammeLongClick: (EpgEntry) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Day, programmes and loading are remembered per channel id, so switching channels starts
    // again on Today with an empty list.
    var dayOffset by remember(channel.id) { mutableStateOf(0) }
    var programmes by remember(channel.id) { mutableStateOf<List<EpgEntry>>(emptyList()) }
    var loading by remember(channel.id) { mutableStateOf(true) }

    // Cached archive depth, hours back this account can reach.
    val archiveHours = remember(channel.id) { repository.archiveDepthHours() }
    // Earliest playable start, e.g. 72 hours gives now minus 259_200_000 ms; no depth (0 or less)
    // gives Long.MIN_VALUE so every started programme passes the cutoff.
    val oldestArchiveMillis =
        if (archiveHours > 0) System.currentTimeMillis() - archiveHours * 60L * 60L * 1000L else Long.MIN_VALUE

    // Loads the guide for the chosen day; any failure shows as an empty day rather than an error.
    LaunchedEffect(channel.id, dayOffset) {
        loading = true
        programmes = try {
            repository.guideForDay(channel.id, dayOffset)
        } catch (_: Throwable) {
            emptyList()
        }
        loading = false
    }

    val dayFormat = remember { SimpleDateFormat("EEE d MMM", Locale.getDefault()) }
    // Offsets -1, 0 and 1 get words; any other offset is formatted from today plus that many days,
    // e.g. 3 becomes a weekday with day and month.
    fun dayLabel(offset: Int): String {
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, offset)
        return when (offset) {
            -1 -> "Yesterday"
            0 -> "Today"
            1 -> "Tomorrow"
            else -> dayFormat.format(cal.time)
        }
    }

    Column(modifier) {
        // The row holds 29 chips for offsets -14 to 14, so index 14 is Today and the row opens
        // scrolled to it.
        val dayListState = rememberLazyListState(initialFirstVisibleItemIndex = 14)

        LazyRow(
            Modifier.fillMaxWidth(),
            state = dayListState,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            val days = (-14..14).toList()
            items(days) { off ->
                FilterChip(
                    selected = off == dayOffset,
                    onClick = { dayOffset = off },
                    label = { Text(dayLabel(off)) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = accentDim,
                        selectedLabelColor = Color.White
                    )
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // Loading shows first, then the empty-day text, and only a non-empty list reaches
        // GuideList.
        when {
            loading -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = accent)
                Text("Loading ${dayLabel(dayOffset).lowercase(Locale.getDefault())}…", modifier = Modifier.padding(start = 10.dp), color = textMuted, style = MaterialTheme.typography.labelMedium)
            }
            programmes.isEmpty() -> Text(
                "The portal has no guide for this channel on ${dayLabel(dayOffset).lowercase(Locale.getDefault())}.",
                color = textMuted,
                style = MaterialTheme.typography.bodySmall
            )
            else -> {
                // For the "Today" tab, jump straight to whatever is on air right now
                // instead of starting at "today at midnight".
                val guideListState = rememberLazyListState()
                // On Today the list jumps to the first programme not yet ended; index 0 or no such
                // programme leaves it at the top, and other days always start at the top.
                LaunchedEffect(dayOffset, programmes) {
                    if (dayOffset == 0 && programmes.isNotEmpty()) {
                        val now = System.currentTimeMillis()
                        val idx = programmes.indexOfFirst { it.stopMillis > now }
                        if (idx > 0) guideListState.scrollToItem(idx)
                    } else {
                        guideListState.scrollToItem(0)
                    }
                }
                // Arguments are positional: the click callback arrives as GuideList's
                // onEntryClick, the long-press callback as onEntryFocus, and oldestArchiveMillis
                // as channelColor, which GuideList hands to GuideRow as its catch-up cutoff.
                GuideList(programmes, onProgrammeClick, onProgrammeLongClick, oldestArchiveMillis, guideListState)
            }
        }
    }
}

/**
 * One programme in the guide. Clicking plays it from the start when catch-up
 * covers it, otherwise records it; when both are possible a long press records.
 */
@Composable
private fun GuideRow(
	entry: EpgEntry,
	now: Long,
	onRecord: ((EpgEntry) -> Unit)?,
	onPlayFromStart: ((EpgEntry) -> Unit)?,
	catchupFrom: Long, // earliest start time still available for playback from the start
	takeFocus: Boolean = false,
	onFocusTaken: () -> Unit = {},
) {
	// One formatter per row, kept across recompositions.
	val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
	val live = entry.isLiveAt(now)
	// Watchable only with a play callback, once started, and not older than the catch-up cutoff.
	val canWatch = onPlayFromStart != null && entry.startMillis <= now && entry.startMillis >= catchupFrom
	// Recordable only with a record callback and before the programme ends.
	val canRecord = onRecord != null && entry.stopMillis > now

	// Click prefers playing over recording; with neither possible the click does nothing.
	val onSelect: (() -> Unit)? = when {
		canWatch -> { { onPlayFromStart!!(entry) } }
		canRecord -> { { onRecord!!(entry) } }
		else -> null
	}
	// Example: 20:00–21:00 at 20:30 with archive back to 19:00 is both, so click plays from start
	// and long press records; a future programme only records, with no long press.
	val onLongPress: (() -> Unit)? = if (canWatch && canRecord) { { onRecord!!(entry) } } else null

	val requester = remember { FocusRequester() }
	// The short delay gives the row time to be laid out before asking for focus; the parent is
	// told afterwards whether or not focus succeeded.
	LaunchedEffect(takeFocus) {
		if (!takeFocus) return@LaunchedEffect
		// Give the row time to be laid out before asking for focus
		delay(120)
		runCatching { requester.requestFocus() }
		onFocusTaken()
	}

	// FocusCard gets its click, modifier and long press positionally; a null long press means no
	// long-press action.
	FocusCard(
		{ onSelect?.invoke() },
		Modifier.fillMaxWidth().focusRequester(requester),
		onLongPress,
		cornerRadius = 8,
	) { _ ->
		Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
			Text(
				timeFormat.format(Date(entry.startMillis)) + " \u2013 " + timeFormat.format(Date(entry.stopMillis)),
				color = if (live) accent else textMuted,
				style = MaterialTheme.typography.labelSmall,
			)
			Text(
				entry.title,
				color = if (live) Color.White else MaterialTheme.colorScheme.onSurface,
				style = MaterialTheme.typography.bodyMedium,
			)
			// Only the programme on air gets the progress bar and the highlighted time and title.
			if (live) {
				LinearProgressIndicator(
					progress = { entry.progressAt(now) },
					modifier = Modifier.fillMaxWidth().height(3.dp).padding(top = 4.dp),
					color = accent,
					trackColor = surface2,
				)
			}
			entry.description?.takeIf { it.isNotBlank() }?.let {
				Text(
					it,
					modifier = Modifier.padding(top = 2.dp),
					color = textMuted,
					maxLines = 3,
					overflow = TextOverflow.Ellipsis,
					style = MaterialTheme.typography.labelSmall,
				)
			}
			Row {
				// A live programme offers "Record"; a future one offers "Schedule" for the same
				// callback.
				if (canRecord) {
					TextButton(
						onClick = { onRecord?.invoke(entry) },
						contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
					) {
						Text(
							if (live) "Record" else "Schedule",
							color = accent,
							style = MaterialTheme.typography.labelSmall,
						)
					}
				}
				// A live programme offers "Play from start", an earlier one still in the archive
				// "Watch".
				if (canWatch) {
					TextButton(
						onClick = { onPlayFromStart?.invoke(entry) },
						contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
					) {
						Text(
							if (live) "Play from start" else "Watch",
							color = accent,
							style = MaterialTheme.typography.labelSmall,
						)
					}
				}
			}
		}
	}
}

@Composable
private fun RowAction(icon: String, active: Boolean, color: Color, onClick: () -> Unit) {
    // Never focusable; highlighting comes only from active, so D-pad focus stays on the enclosing
    // card or list while clicks still work.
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
    // The panel scrolls as a whole, so the guide list inside is height-capped by GuideList.
    Column(modifier = modifier.background(surface1).padding(16.dp).verticalScroll(rememberScrollState())) {
        Text(channel?.name ?: "Guide", style = MaterialTheme.typography.titleMedium,
            overflow = TextOverflow.Ellipsis, maxLines = 2)
        Spacer(Modifier.height(4.dp))
        Text("Programme guide", style = MaterialTheme.typography.labelSmall, color = textMuted)
        Spacer(Modifier.height(14.dp))
        if (channel == null) {
            Text("Choose a channel to see its guide.", style = MaterialTheme.typography.bodySmall, color = textMuted)
        } else {
            // Positional: onPlay becomes the programme click and onRecord the long press; an
            // absent callback makes that action a no-op.
            DayGuide(channel, repository, { onPlay?.invoke(it) }, { onRecord?.invoke(it) })
        }
    }
}

/** Reads the selected index kept by DayGuide. */
internal fun dayGuideIndex(state: MutableState<Int>): Int = state.value

/** Updates the selected index kept by DayGuide. */
internal fun setDayGuideIndex(state: MutableState<Int>, index: Int) {
    state.value = index
}

/** Reads the schedule kept by DayGuide. */
private fun dayGuideEntries(state: MutableState<List<EpgEntry>>): List<EpgEntry> = state.value

/** Reads the flag kept by DayGuide. */
private fun dayGuideFlag(state: MutableState<Boolean>): Boolean = state.value

/** Updates the flag kept by DayGuide. */
private fun setDayGuideFlag(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

/**
 * The channel's schedule: a lazy list when [listState] is given, otherwise a plain
 * column. [channelColor] is forwarded to [GuideRow].
 */
@Composable
private fun GuideList(
    list: List<EpgEntry>,
    onEntryClick: (EpgEntry) -> Unit,
    onEntryFocus: ((EpgEntry) -> Unit)? = null,
    channelColor: Long = Long.MIN_VALUE,
    listState: LazyListState? = null
) {
    // Empty input shows the no-guide text and renders no rows.
    if (list.isEmpty()) {
        Text(
            "No guide data for this channel. The portal did not answer with a schedule for it.",
            style = MaterialTheme.typography.bodySmall, color = textMuted
        )
        return
    }
    val now = System.currentTimeMillis()
    // With a list state the rows are lazy and the current programme takes focus once; without one
    // every row is composed and none asks for focus.
    if (listState != null) {
        // Index of the programme on air now, or 0 if none is.
        val nowProgrammeIndex = remember(list) {
            // The live programme's index, or 0 when nothing is live, e.g. all programmes already
            // ended.
            list.indexOfFirst { it.isLiveAt(now) }.coerceAtLeast(0)
        }
        // Per list, set once the focus request has been handed out, so only the first composition
        // of the current programme asks for focus.
        val rowTouched = remember(list) { mutableStateOf(false) }
        LazyColumn(
            modifier = Modifier.heightIn(max = 460.dp),
            state = listState
        ) {
            // Keyed by entry id, which must be unique within the list. onEntryFocus is passed as
            // the record callback and onEntryClick as play from start.
            itemsIndexed(list, key = { _, entry -> entry.id }) { i, e ->
                GuideRow(
                    e,
                    now,
                    onEntryFocus,
                    onEntryClick,
                    channelColor,
                    i == nowProgrammeIndex && !guideListFlag(rowTouched),
                    { setGuideListFlag(rowTouched, true) }
                )
            }
        }
    } else {
        // Plain column path: no list state, so takeFocus keeps its default false.
        list.forEach { e ->
            GuideRow(e, now, onEntryFocus, onEntryClick, channelColor)
        }
    }
}

/** Reads the flag kept by GuideList's lazy list. */
internal fun guideListFlag(state: MutableState<Boolean>): Boolean = state.value

/** Updates the flag kept by GuideList's lazy list. */
internal fun setGuideListFlag(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

/** Whether [genre] is an adult group that stays closed until adult content is allowed. */
private fun isLocked(adultAllowed: Boolean, genre: Genre?): Boolean = genre?.adult == true && !adultAllowed

/** Stars or unstars a channel of the active line and hands on the new set of starred ids. */
private fun toggleFavorite(scope: CoroutineScope, repo: Repository, current: Set<String>, channelId: String, onNew: (Set<String>) -> Unit) {
    // Runs in the screen's scope; the new set is reported only after the repository toggle
    // finishes.
    scope.launch {
        // Looks the channel up again in repo.channels(); an id not found there is ignored and the
        // set stays as it was.
        val channel = repo.channels().firstOrNull { it.id == channelId } ?: return@launch
        val starred = repo.toggleFavorite(FavoriteKind.CHANNEL, channel.id, channel.name, repo.logoUrl(channel.logo),
            channel.cmd, channel.genreId, channel.adult)
        // The new set is built from the set captured at click time plus or minus this id,
        // following the starred result the repository returned.
        onNew(if (starred) current + channelId else current - channelId)
    }
}

/**
 * A channel card: the logo (or the name's initials), the name, what is on now and the group, with
 * a star that a long press or the star itself toggles. [wide] lays it out as one line.
 */
@Composable
private fun GridCard(
    title: String,
    nowPlaying: String?,
    imageUrl: String?,
    wide: Boolean,
    subtitle: String,
    isFavorite: Boolean,
    onToggleFav: () -> Unit,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    logoFillRatio: Float,
    focusRequester: FocusRequester?,
    onFocused: () -> Unit,
) {
    // The requester is attached only when given; gaining focus reports the card, which the screen
    // uses for the preview panel.
    FocusCard(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { if (it.isFocused) onFocused() },
        onLongClick = onLongClick,
    ) { focused ->
        Row(Modifier.padding(horizontal = 12.dp, vertical = if (wide) 6.dp else 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(if (wide) 40.dp else 56.dp).clip(RoundedCornerShape(8.dp)).background(surface2), contentAlignment = Alignment.Center) {
                // Without a logo the first two characters of the title, uppercased, stand in; e.g.
                // "news 24" gives "NE".
                if (imageUrl.isNullOrBlank()) Text(title.take(2).uppercase(), color = textMuted)
                else AsyncImage(model = imageUrl, contentDescription = null, contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize(logoFillRatio))
            }
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis, color = if (focused) Color.White else MaterialTheme.colorScheme.onSurface)
                if (!nowPlaying.isNullOrBlank()) Text(nowPlaying, color = accent, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                if (subtitle.isNotBlank()) Text(subtitle, color = textMuted, maxLines = 1, style = MaterialTheme.typography.labelSmall)
            }
            // The star is its own click target, toggling the favourite without triggering the
            // card's click.
            Text(if (isFavorite) "★" else "☆", color = if (isFavorite) accent else textMuted,
                modifier = Modifier.clickable(onClick = onToggleFav).padding(8.dp))
        }
    }
}
