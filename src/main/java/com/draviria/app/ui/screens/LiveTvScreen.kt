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
import com.draviria.app.portal.Channel
import com.draviria.app.portal.EpgEntry
import com.draviria.app.portal.Genre
import com.draviria.app.ui.CategoryScaffold
import com.draviria.app.ui.ErrorState
import com.draviria.app.ui.LoadingState
import com.draviria.app.ui.PinDialog
import com.draviria.app.ui.theme.textMuted as TextMuted

/**
 * Sentinel ids for the built-in sidebar entries. They share the selectedGenre value space with
 * portal genre ids, so a portal genre must never use one of these strings.
 */
private const val GENRE_ALL = "__all__"
private const val GENRE_FAV = "__fav__"
private const val GENRE_RECENT = "__recent__"
/**
 * Only this many channels from the top of the visible list get their guide prefetched.
 */
private const val EPG_PREFILL = 60

@Composable
fun LiveTvScreen() {
    val context = LocalContext.current
    val repository = remember { Repository.get(context) }
    val scope = rememberCoroutineScope()
    val server by repository.activeServer.collectAsState()
    // At 1000dp or wider, a 330dp guide panel is shown beside the list.
    val widePreview = LocalConfiguration.current.screenWidthDp >= 1000
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var channels by remember { mutableStateOf<List<Channel>>(emptyList()) }
    var genres by remember { mutableStateOf<List<Genre>>(emptyList()) }
    var favourites by remember { mutableStateOf<Set<String>>(emptySet()) }
    var epgCache by remember { mutableStateOf<Map<String, List<EpgEntry>>>(emptyMap()) }
    var selectedGenre by remember { mutableStateOf(GENRE_ALL) }
    var recentIds by remember { mutableStateOf<List<String>>(emptyList()) }
    var restoreChannelId by remember { mutableStateOf<String?>(null) }
    var previewChannel by remember { mutableStateOf<Channel?>(null) }
    var reloadKey by remember { mutableStateOf(0) }
    var groupChannels by remember { mutableStateOf<List<Channel>>(emptyList()) }
    var loadingGroup by remember { mutableStateOf(false) }
    // Channels reached through hidden adult groups (loaded once adult is allowed).
    var adultChannels by remember { mutableStateOf<List<Channel>>(emptyList()) }
    var pinPrompt by remember { mutableStateOf<Genre?>(null) }
    var guideChannel by remember { mutableStateOf<Channel?>(null) }
    var bookMessage by remember { mutableStateOf<String?>(null) }
    var returnFocusId by remember { mutableStateOf<String?>(null) }
    var restoreToFirst by remember { mutableStateOf(false) }
    val adultUnlocked by repository.adultUnlocked.collectAsState()
    // Both must hold. The preference must allow adult content, and the PIN must have been entered
    // this session.
    val adultVisible = !repository.prefs.hideAdultContent && adultUnlocked
    val hideAdult = repository.prefs.hideAdultContent
    val cacheVersion by repository.channelsRefreshed.collectAsState()

    LaunchedEffect(server?.id) {
        val sv = server ?: return@LaunchedEffect
        recentIds = repository.prefs.recentChannels(sv.id)
        restoreChannelId = repository.prefs.lastChannel(sv.id)
        repository.prefs.lastGenre(sv.id)?.let { selectedGenre = it }
    }
    // Re-runs on server switch, on retry or pull-to-refresh (reloadKey), and when the repository
    // signals refreshed channels.
    LaunchedEffect(server?.id, reloadKey, cacheVersion) {
        loading = true; error = null
        try {
            channels = repository.channels()
            genres = repository.genres()
            favourites = repository.favorites(FavoriteKind.CHANNEL).map { it.itemId }.toSet()
            // Cleared before the guide fetch, so the list appears without waiting for it.
            loading = false
            epgCache = repository.epg()
        } catch (e: Exception) { error = e.message ?: "Could not load channels"; loading = false }
    }
    LaunchedEffect(adultVisible) {
        // Reload the starred set whenever adult visibility changes; keep the old one on failure.
        favourites = runCatching {
            repository.favorites(FavoriteKind.CHANNEL).map { it.itemId }.toSet()
        }.getOrDefault(favourites)
    }

    val currentGenre = genres.firstOrNull { it.id == selectedGenre }
    val locked = isLocked(adultVisible, currentGenre)
    // Counts every channel, adult ones included. The zero checks for direct fetch and hidden adult
    // groups rely on this.
    val counts = remember(channels) { channels.groupingBy { it.genreId }.eachCount() }
    val genreIndex = remember(genres) { genres.associate { it.id to it.title } }
    // Without adult visibility, adult channels are dropped from the lineup and from the "All
    // channels" count.
    val lineup = remember(channels, adultVisible) { if (adultVisible) channels else channels.filterNot { it.adult } }

    // Groups the lineup has no channels for are fetched directly.
    val needsDirectFetch = selectedGenre != GENRE_ALL && selectedGenre != GENRE_FAV && !locked &&
        (counts[selectedGenre] ?: 0) == 0
    LaunchedEffect(selectedGenre, needsDirectFetch, server?.id, reloadKey) {
        // Cleared so a previously fetched group never serves as the fallback for a different
        // genre.
        if (!needsDirectFetch) { groupChannels = emptyList(); loadingGroup = false; return@LaunchedEffect }
        loadingGroup = true
        // A failed fetch yields an empty group, which shows the "not in subscription" message.
        groupChannels = runCatching { repository.channelsInGenre(selectedGenre) }.getOrDefault(emptyList())
        loadingGroup = false
    }

    // When adult content is allowed, also load the adult groups that the lineup
    // didn't expose, so the "All channels" view includes them.
    LaunchedEffect(adultVisible, genres, server?.id) {
        if (!adultVisible) { adultChannels = emptyList(); return@LaunchedEffect }
        // Adult genres with no channels in the lineup. Their channels can only be reached by
        // fetching each group.
        val hidden = genres.filter { it.adult && (counts[it.id] ?: 0) == 0 }
        // Returns without clearing, so channels loaded earlier stay in place.
        if (hidden.isEmpty()) return@LaunchedEffect
        adultChannels = buildList {
            // Groups load one after another. A group that fails adds nothing rather than aborting
            // the rest.
            for (g in hidden) addAll(runCatching { repository.channelsInGenre(g.id) }.getOrDefault(emptyList()))
        }
    }
    val filtered = remember(channels, lineup, groupChannels, adultChannels, selectedGenre, favourites, locked,
        adultVisible, recentIds) {
        val pool = if (adultVisible) channels + adultChannels else lineup
        when {
            locked -> emptyList()
            selectedGenre == GENRE_ALL -> pool
            selectedGenre == GENRE_FAV -> pool.filter { it.id in favourites }
            // Keeps the recent order and drops ids no longer in the pool. For example, recent [c,
            // a, x] with pool {a, b, c} gives [c, a].
            selectedGenre == GENRE_RECENT -> recentIds.mapNotNull { id -> pool.firstOrNull { it.id == id } }
            else -> {
                // Prefer the genre's channels from the lineup; fall back to the
                // directly fetched group when the lineup has none for this genre.
                val fromChannels = (channels + adultChannels).filter { it.genreId == selectedGenre }
                val source = fromChannels.ifEmpty { groupChannels }
                if (adultVisible) source else source.filterNot { it.adult }
            }
        }
    }

    // Fetch EPG for the first on-screen channels that have none cached yet.
    LaunchedEffect(filtered, epgCache.isEmpty(), server?.id) {
        // The epgCache.isEmpty() key re-runs this only when the initial cache arrives, not on
        // every merge below. For example, with 200 channels listed, only the first 60 are checked,
        // and only those with a null or empty entry are requested.
        val missing = filtered.take(EPG_PREFILL).map { it.id }.filter { epgCache[it].isNullOrEmpty() }
        if (missing.isEmpty()) return@LaunchedEffect
        // A failed fill counts as nothing filled. Persisting happens only when something new was
        // merged, and a persist failure is ignored.
        val filled = runCatching { repository.fillEpg(missing) }.getOrDefault(emptyMap())
        if (filled.isEmpty()) return@LaunchedEffect
        epgCache = epgCache + filled
        runCatching { repository.persistEpg() }
    }
    // Adult genres are hidden only by the preference. While merely locked, they stay listed, and
    // selecting one prompts for the PIN.
    val sidebarGenres = remember(genres, hideAdult) { genres.filterNot { it.adult && hideAdult } }
    val title = when (selectedGenre) {
        GENRE_ALL -> "All channels"; GENRE_FAV -> "Favourites"; GENRE_RECENT -> "Recently watched"
        else -> sidebarGenres.firstOrNull { it.id == selectedGenre }?.title ?: "Channels"
    }
    val listState = rememberLazyListState()
    // Local copy of the delegated state, so it can be smart-cast to non-null below.
    val errorMessage = error
    when {
        server == null -> ErrorState("No server selected")
        loading -> LoadingState("Loading channels…")
        errorMessage != null -> ErrorState(errorMessage, onRetry = { reloadKey++ })
        else -> CategoryScaffold("Channels", "$title · ${filtered.size}", {
            fun select(id: String) {
                selectedGenre = id
                // Makes the list jump to the top once the new selection's channels are in.
                restoreToFirst = true
                // The selection is stored per server and restored on the next visit.
                server?.let { repository.prefs.setLastGenre(it.id, id) }
            }
            RowAction("All channels · ${lineup.size}", selectedGenre == GENRE_ALL, TextMuted) { select(GENRE_ALL) }
            RowAction("Favourites · ${favourites.size}", selectedGenre == GENRE_FAV, TextMuted) { select(GENRE_FAV) }
            RowAction("Recently watched · ${recentIds.size}", selectedGenre == GENRE_RECENT, TextMuted) { select(GENRE_RECENT) }
            sidebarGenres.forEach { genre ->
                RowAction("${genre.title} · ${counts[genre.id] ?: 0}", selectedGenre == genre.id, TextMuted) {
                    select(genre.id)
                    // Selected before prompting, so the locked message is already behind the PIN
                    // dialog.
                    if (isLocked(adultVisible, genre)) pinPrompt = genre
                }
            }
        }) {
            Row(Modifier.fillMaxSize()) {
                Column(Modifier.weight(1f).fillMaxHeight().padding(12.dp)) {
                    // The spinner shows only while nothing can be listed yet.
                    if (loadingGroup && filtered.isEmpty()) { LoadingState("Loading this group…"); return@Column }
                    if (filtered.isEmpty()) {
                        val message = when {
                            locked -> "This group is locked. Enter the parental PIN to show it."
                            // An empty lineup overall, as opposed to one empty group.
                            channels.isEmpty() -> "The portal is reachable but returned no channels.\nThis MAC address is probably not authorised on the portal yet."
                            else -> "The portal lists this group but returned no channels for it.\nYour subscription probably does not include it."
                        }
                        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(message, color = TextMuted)
                                if (locked) {
                                    Spacer(Modifier.height(14.dp))
                                    Button(onClick = { pinPrompt = currentGenre }) { Text("Enter PIN") }
                                }
                            }
                        }
                        return@Column
                    }
                    PullToRefresh(loading, { reloadKey++ }, Modifier.fillMaxSize()) {
                        val returnFocus = remember { FocusRequester() }
                        LazyColumn(state = listState, modifier = Modifier.fillMaxSize(),
                            contentPadding = androidx.compose.foundation.layout.PaddingValues(4.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // LazyColumn requires unique keys, so a channel id must not appear
                            // twice in filtered.
                            itemsIndexed(filtered, key = { _, channel -> channel.id }) { index, channel ->
                                GridCard(
                                    imageUrl = channel.logoUrl,
                                    wide = selectedGenre == GENRE_FAV || selectedGenre == GENRE_RECENT,
                                    subtitle = if (selectedGenre == GENRE_ALL) genreIndex[channel.genreId] ?: "" else "",
                                    isFavorite = channel.id in favourites,
                                    onToggleFav = { toggleFavorite(scope, repository, favourites, channel.id) { favourites = it } },
                                    onClick = {
                                        val playables = filtered.map { toPlayable(it, genreIndex, nowOn(epgCache, it.id)) }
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
                        // Acts only after a sidebar selection. Plain list changes leave the scroll
                        // position alone.
                        LaunchedEffect(filtered, selectedGenre) {
                            if (restoreToFirst) { listState.scrollToItem(0); returnFocusId = null; restoreToFirst = false }
                        }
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
                                    // requestFocus throws if the card is not yet attached to the
                                    // requester. That failure is ignored.
                                    runCatching { returnFocus.requestFocus() }
                                }
                            }
                        }
                    }
                }
                if (widePreview) {
                    // With nothing focused yet, the guide shows the first listed channel.
                    val preview = previewChannel ?: filtered.firstOrNull()
                    EpgPanel(preview, repository, onBook = { entry ->
                            if (preview != null) bookMessage = book(context, preview, entry) },
                        onPlayEntry = { entry -> if (preview != null) playFromStart(context, preview, entry) },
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
    guideChannel?.let { channel ->
        AlertDialog(
            onDismissRequest = { guideChannel = null },
            confirmButton = {
                TextButton(onClick = {
                    guideChannel = null
                    val playables = filtered.map { toPlayable(it, genreIndex, nowOn(epgCache, it.id)) }
                    val start = filtered.indexOfFirst { it.id == channel.id }
                    PlaybackQueue.play(context, playables, start.coerceAtLeast(0))
                }) { Text("Play live") }
            },
            dismissButton = { TextButton(onClick = { guideChannel = null }) { Text("Close") } },
            title = { Text(channel.name) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    DayGuide(channel, repository, onBook = { entry ->
                        bookMessage = book(context, channel, entry)
                    }, onPlayEntry = { entry ->
                        guideChannel = null
                        playFromStart(context, channel, entry)
                    })
                }
            },
        )
    }
    bookMessage?.let { message ->
        AlertDialog(onDismissRequest = { bookMessage = null },
            confirmButton = { TextButton(onClick = { bookMessage = null }) { Text("OK") } },
            title = { Text("Booking") },
            text = { Text(message) })
    }
}
