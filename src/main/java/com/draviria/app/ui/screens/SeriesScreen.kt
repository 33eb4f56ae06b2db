/*
 * Shows a series in a full-screen dialog: it loads the title's seasons, then the episodes of
 * whichever season is selected, and starts playback of the chosen episode with the whole season
 * queued behind it. SeriesDetailDialog owns every piece of state and passes it, with callbacks
 * that change it, to one of two layouts chosen by screen width. Both layouts share EpisodeList,
 * the meta line and the same progress lookup. Selecting a season re-runs the episode load, because
 * that load is keyed on the selected season's id. Each episode's resume key is built by one
 * helper, so the progress bars and the queued items use the same key.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import com.draviria.app.ui.SideListItem
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.draviria.app.data.Repository
import com.draviria.app.player.PlayableItem
import com.draviria.app.player.PlaybackQueue
import com.draviria.app.portal.PortalItem
import com.draviria.app.ui.theme.accent
import com.draviria.app.ui.theme.background
import com.draviria.app.ui.theme.focusHighlight
import com.draviria.app.ui.theme.textMuted
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Has no state of its own; everything it shows comes from MediaBrowser called with series set to
 * true.
 */
@Composable
fun SeriesScreen() = MediaBrowser(series = true)

/**
 * Runs two chained loads: the first effect fills seasons and sets the first one as selected, which
 * restarts the second effect to fetch that season's episodes. A non-null categoryId overrides the
 * item's own category for both repository calls. All state is keyed on item.id, so opening a
 * different title resets everything instead of briefly showing the previous title's seasons.
 * Screens narrower than 720 dp get the stacked compact layout; wider ones get three side-by-side
 * panes.
 */
@Composable
fun SeriesDetailDialog(
    item: PortalItem,
    categoryId: String?,
    favourite: Boolean,
    onToggleFavourite: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val repository = remember { Repository.get(context) }
    val isCompact = LocalConfiguration.current.screenWidthDp < 720

    var seasons by remember(item.id) { mutableStateOf<List<PortalItem>>(emptyList()) }
    var selectedSeason by remember(item.id) { mutableStateOf<PortalItem?>(null) }
    var episodes by remember(item.id) { mutableStateOf<List<PortalItem>>(emptyList()) }
    var loadingSeasons by remember(item.id) { mutableStateOf(true) }
    var loadingEpisodes by remember(item.id) { mutableStateOf(false) }
    var message by remember(item.id) { mutableStateOf<String?>(null) }

    // Load seasons.
    LaunchedEffect(item.id) {
        loadingSeasons = true
        message = null
        // A failed season fetch is handled like an empty result, so the fallback below still
        // applies.
        val raw = runCatching {
            repository.seasons(item.id, categoryId ?: item.categoryId)
        }.getOrDefault(emptyList())
        // Without seasons, fall back to the title itself when it is directly playable.
        val seasonsList = raw.ifEmpty {
            // A title with episode numbers or its own command becomes its only "season". For
            // example, a single-file title with a non-blank cmd shows one entry instead of the
            // no-episodes message.
            if (item.seriesNumbers.isNotEmpty() || item.cmd.isNotBlank()) {
                listOf(item)
            } else {
                emptyList()
            }
        }
        seasons = seasonsList
        // This assignment is what triggers the episode load, through the effect keyed on
        // selectedSeason?.id.
        selectedSeason = seasonsList.firstOrNull()
        if (seasonsList.isEmpty()) {
            // message is set only when no season is left. EpisodeList shows it only in that same
            // case.
            message = "This title has no episodes on the portal."
        }
        loadingSeasons = false
    }

    // Load episodes for selected season.
    LaunchedEffect(selectedSeason?.id) {
        // With no season there is nothing to load, and loadingEpisodes keeps its last value.
        val season = selectedSeason ?: return@LaunchedEffect
        loadingEpisodes = true
        val raw = runCatching {
            repository.episodes(item.id, season, categoryId ?: item.categoryId)
        }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
        episodes = raw.ifEmpty {
            // The season itself may be the playable episode (cmd token).
            if (season.cmd.isNotBlank()) listOf(season.copy(name = season.name.ifBlank { "Play" })) else emptyList()
        }
        loadingEpisodes = false
    }

    // The index refers to the current episodes list, the same list EpisodeList enumerates. Every
    // episode is converted, so the queue starts at the tapped one and can continue through the
    // rest of the season.
    val playEpisode: (Int) -> Unit = { index ->
        PlaybackQueue.play(
            context = context,
            items = episodes.map { ep -> ep.toPlayableEpisode(item, selectedSeason) },
            index = index,
        )
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxSize(if (isCompact) 0.98f else 0.94f),
            shape = RoundedCornerShape(16.dp),
            color = background,
        ) {
            if (isCompact) {
                CompactSeriesLayout(
                    item = item,
                    favourite = favourite,
                    seasons = seasons,
                    selectedSeason = selectedSeason,
                    onSelectSeason = { selectedSeason = it },
                    episodes = episodes,
                    loadingSeasons = loadingSeasons,
                    loadingEpisodes = loadingEpisodes,
                    message = message,
                    progress = { episode, season -> repository.progressOf(episodeResumeKey(item, season, episode)) },
                    onPlayEpisode = playEpisode,
                    onToggleFavourite = onToggleFavourite,
                    onDismiss = onDismiss,
                )
            } else {
                WideSeriesLayout(
                    item = item,
                    favourite = favourite,
                    seasons = seasons,
                    selectedSeason = selectedSeason,
                    onSelectSeason = { selectedSeason = it },
                    episodes = episodes,
                    loadingSeasons = loadingSeasons,
                    loadingEpisodes = loadingEpisodes,
                    message = message,
                    progress = { episode, season -> repository.progressOf(episodeResumeKey(item, season, episode)) },
                    onPlayEpisode = playEpisode,
                    onToggleFavourite = onToggleFavourite,
                    onDismiss = onDismiss,
                )
            }
        }
    }
}

@Composable
private fun CompactSeriesLayout(
    item: PortalItem,
    favourite: Boolean,
    seasons: List<PortalItem>,
    selectedSeason: PortalItem?,
    onSelectSeason: (PortalItem) -> Unit,
    episodes: List<PortalItem>,
    loadingSeasons: Boolean,
    loadingEpisodes: Boolean,
    message: String?,
    progress: (PortalItem, PortalItem?) -> Float,
    onPlayEpisode: (Int) -> Unit,
    onToggleFavourite: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(modifier = Modifier.fillMaxWidth()) {
            // The spacer sits inside let, so a missing or blank poster leaves no empty gap before
            // the title.
            item.poster?.takeIf(String::isNotBlank)?.let {
                AsyncImage(
                    model = it,
                    contentDescription = null,
                    modifier = Modifier.width(104.dp).height(152.dp).clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(14.dp))
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    item.name,
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // An empty meta line is skipped, so there is no blank label with padding.
                val meta = item.seriesMeta()
                if (meta.isNotBlank()) Text(meta, color = accent, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = 4.dp))
                item.description.orEmpty().takeIf(String::isNotBlank)?.let {
                    Text(
                        it,
                        color = textMuted,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(
                onClick = onToggleFavourite,
                modifier = Modifier.focusHighlight(CircleShape),
            ) {
                Icon(Icons.Default.Favorite, contentDescription = null, modifier = Modifier.size(18.dp), tint = if (favourite) accent else textMuted)
                Text(if (favourite) "Remove" else "Favourite", modifier = Modifier.padding(start = 8.dp))
            }
            Spacer(Modifier.width(10.dp))
            TextButton(onClick = onDismiss, modifier = Modifier.focusHighlight(CircleShape)) { Text("Close") }
        }
        Spacer(Modifier.height(12.dp))
        if (loadingSeasons) {
            CircularProgressIndicator(Modifier, accent, strokeWidth = 2.dp)
        } else {
            // The chooser appears only when there is a real choice. With one season, its episodes
            // are listed directly.
            if (seasons.size > 1) {
                Text("Seasons", style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(6.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keys must be unique; duplicate season ids make the lazy row throw.
                    items(seasons, key = { it.id }) { season -> SeasonChip(season, selectedSeason, onSelectSeason) }
                }
                Spacer(Modifier.height(12.dp))
            }
        }
        Text("Episodes", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(6.dp))
        EpisodeList(
            episodes = episodes,
            seasons = seasons,
            selectedSeason = selectedSeason,
            loading = loadingEpisodes,
            message = message,
            progress = progress,
            onPlayEpisode = onPlayEpisode,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun WideSeriesLayout(
    item: PortalItem,
    favourite: Boolean,
    seasons: List<PortalItem>,
    selectedSeason: PortalItem?,
    onSelectSeason: (PortalItem) -> Unit,
    episodes: List<PortalItem>,
    loadingSeasons: Boolean,
    loadingEpisodes: Boolean,
    message: String?,
    progress: (PortalItem, PortalItem?) -> Float,
    onPlayEpisode: (Int) -> Unit,
    onToggleFavourite: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Holds the season the focus is currently on; this differs from selectedSeason until the short
    // delay below has passed.
    var restingOn by remember(seasons) { mutableStateOf<PortalItem?>(null) }
    // Set when a season is picked explicitly and passed to the episode list; the list calls
    // onFocusLost to clear it. Both values reset whenever a new seasons list arrives.
    var episodesReady by remember(seasons) { mutableStateOf(false) }
    // Selects a focused season only after focus has stayed on it for 350 ms. Moving on earlier
    // changes the key and cancels the wait. For example, stepping down three seasons 100 ms apart
    // loads only the last one.
    LaunchedEffect(restingOn?.id) {
        val candidate = restingOn ?: return@LaunchedEffect
        // Focus landing back on the already selected season must not reload its episodes.
        if (candidate.id == selectedSeason?.id) return@LaunchedEffect
        delay(350)
        onSelectSeason(candidate)
    }
    Row(modifier = Modifier.fillMaxSize().padding(20.dp)) {
        // Left: poster + title + actions.
        Column(
            modifier = Modifier
                .width(260.dp)
                .fillMaxHeight()
                // The left pane is its own focus group.
                .focusGroup()
                .verticalScroll(rememberScrollState()),
        ) {
            item.poster?.takeIf(String::isNotBlank)?.let {
                AsyncImage(
                    model = it,
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().height(340.dp).clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.height(12.dp))
            }
            Text(item.name, style = MaterialTheme.typography.titleLarge)
            val meta = item.seriesMeta()
            if (meta.isNotBlank()) Text(meta, color = accent, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = 4.dp))
            item.description.orEmpty().takeIf(String::isNotBlank)?.let {
                Text(it, color = textMuted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 10.dp))
            }
            Spacer(Modifier.height(16.dp))
            OutlinedButton(onClick = onToggleFavourite) {
                Icon(Icons.Default.Favorite, contentDescription = null, modifier = Modifier.size(18.dp), tint = if (favourite) accent else textMuted)
                Text(
                    if (favourite) "Remove favourite" else "Add favourite",
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
            TextButton(onClick = onDismiss, modifier = Modifier.padding(top = 4.dp)) { Text("Close") }
        }

        Spacer(Modifier.width(20.dp))
        // Middle: seasons list.
        Column(
            modifier = Modifier
                .width(210.dp)
                .fillMaxHeight()
                .focusGroup(),
        ) {
            Text("Seasons", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // Only the selected season's row attaches this requester, so a focus request lands on
            // that row.
            val seasonsFocus = remember { FocusRequester() }
            var seasonsFocused by remember(seasons) { mutableStateOf(false) }
            // Move focus to the seasons list once, after it is shown.
            LaunchedEffect(seasons, selectedSeason?.id) {
                // The flag makes this run only once per seasons list, even though the selected id
                // also restarts the effect.
                if (seasons.isEmpty() || seasonsFocused) return@LaunchedEffect
                // Gives the lazy column time to compose the selected row that carries the
                // requester.
                delay(150)
                // requestFocus can throw while no row has the requester attached. The failure is
                // swallowed, and the flag below still stops further tries for this seasons list.
                runCatching { seasonsFocus.requestFocus() }
                seasonsFocused = true
            }
            if (loadingSeasons) {
                CircularProgressIndicator(Modifier, accent, strokeWidth = 2.dp)
            } else {
                LazyColumn {
                    items(seasons, key = { it.id }) { season ->
                        SeasonRow(
                            season = season,
                            selected = selectedSeason,
                            focusRequester = seasonsFocus,
                            onFocus = { restingOn = season },
                            onSelect = {
                                onSelectSeason(season)
                                episodesReady = true
                            },
                        )
                    }
                }
            }
        }

        Spacer(Modifier.width(20.dp))
        // Right: episodes.
        Column(modifier = Modifier.weight(1f).fillMaxHeight().focusGroup()) {
            Text("Episodes", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            EpisodeList(
                episodes = episodes,
                seasons = seasons,
                selectedSeason = selectedSeason,
                loading = loadingEpisodes,
                message = message,
                progress = progress,
                onPlayEpisode = onPlayEpisode,
                modifier = Modifier.weight(1f),
                focusOnEpisodes = episodesReady,
                onFocusLost = { episodesReady = false },
            )
        }
    }
}

@Composable
private fun EpisodeList(
    episodes: List<PortalItem>,
    seasons: List<PortalItem>,
    selectedSeason: PortalItem?,
    loading: Boolean,
    message: String?,
    progress: (PortalItem, PortalItem?) -> Float,
    onPlayEpisode: (Int) -> Unit,
    modifier: Modifier = Modifier,
    focusOnEpisodes: Boolean = false,
    onFocusLost: () -> Unit = {},
) {
    // Order matters. The portal message wins only when there are no seasons at all; otherwise a
    // running load shows a spinner before any empty-list text.
    when {
        message != null && seasons.isEmpty() ->
            Box(modifier, contentAlignment = Alignment.Center) { Text(message, color = textMuted, style = MaterialTheme.typography.bodyMedium) }
        loading ->
            Box(modifier, contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier, accent, strokeWidth = 2.dp) }
        // Reached when a season exists but its fetch returned nothing and the season has no cmd of
        // its own.
        episodes.isEmpty() ->
            Box(modifier, contentAlignment = Alignment.Center) {
                Text("No episodes found for this season.", color = textMuted, style = MaterialTheme.typography.bodyMedium)
            }
        else -> LazyColumn(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Keys must be unique per episode id. Each row also receives the full list and its
            // index, which is the index playEpisode expects.
            itemsIndexed(episodes, key = { _, episode -> episode.id }) { index, episode ->
                EpisodeRow(
                    item = episode,
                    index = index,
                    episodes = episodes,
                    season = selectedSeason,
                    progress = progress,
                    focusOnEpisodes = focusOnEpisodes,
                    onFocusLost = onFocusLost,
                    onPlay = onPlayEpisode,
                )
            }
        }
    }
}

/**
 * Blank values are dropped, and so are year or rating equal to "0". For example, year "2019", a
 * blank genre and rating "7.8" give "2019  ·  IMDb 7.8"; with nothing left the result is empty.
 */
private fun PortalItem.seriesMeta(): String {
    val year = year?.takeIf { it.isNotBlank() && it != "0" }
    val genre = genre?.takeIf { it.isNotBlank() }
    val rating = rating?.takeIf { it.isNotBlank() && it != "0" }?.let { "IMDb $it" }
    return listOfNotNull(year, genre, rating).joinToString("  ·  ")
}

private fun episodeResumeKey(series: PortalItem, season: PortalItem?, episode: PortalItem): String {
    // Uses the first episode number when there is one, falling back to the episode id.
    val episodeNumber = episode.seriesNumbers.firstOrNull()?.toString() ?: episode.id
    // With no season, "0" stands in its place. For example, series id "42", season id "s1" and
    // episode numbers [3] give "episode:42:s1:3".
    return "episode:${series.id}:${season?.id ?: "0"}:$episodeNumber"
}

/**
 * The command falls back from the episode to the season and then to the series. This is what makes
 * the single-title and single-season fallbacks playable.
 */
private fun PortalItem.toPlayableEpisode(series: PortalItem, season: PortalItem?): PlayableItem =
    PlayableItem(
        id = id,
        title = "${series.name} — $name",
        subtitle = season?.name,
        cmd = cmd.ifBlank { season?.cmd.orEmpty() }.ifBlank { series.cmd },
        live = false,
        episode = seriesNumbers.firstOrNull(),
        poster = poster ?: series.poster,
        adult = series.adult,
        lookupIds = listOfNotNull(videoId, id.takeIf { it.isNotBlank() && it.all(Char::isDigit) }, season?.videoId, season?.id, series.videoId, series.id).distinct(),
        resumeKey = episodeResumeKey(series, season, this),
    )

/** A season's chip in the compact layout. */
@Composable
private fun LazyItemScope.SeasonChip(season: PortalItem, selectedSeason: PortalItem?, onSelectSeason: (PortalItem) -> Unit) =
    SeasonItemContent(listOf(season), onSelectSeason, selectedSeason)(this, 0)

/** A season in the wide layout's list; moving right picks it and goes to its episodes. */
@Composable
private fun SeasonRow(season: PortalItem, selected: PortalItem?, focusRequester: FocusRequester, onFocus: () -> Unit, onSelect: () -> Unit) {
    // Selection is compared by id rather than by object, so a reloaded copy of the same season
    // still counts as selected.
    val isSelected = selected?.id == season.id
    // The trailing label is the number of episode numbers the season lists, for example "10", and
    // is omitted when the list is empty.
    SideListItem(
        title = season.name,
        selected = isSelected,
        onClick = onSelect,
        modifier = Modifier
            .then(if (isSelected) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { if (it.isFocused) onFocus() }
            .onPreviewKeyEvent { if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionRight) onSelect(); false },
        trailing = season.seriesNumbers.size.takeIf { it > 0 }?.toString(),
    )
}

/** One episode with its number, name and how much of it was watched. */
@Composable
private fun LazyItemScope.EpisodeRow(
    item: PortalItem, index: Int, episodes: List<PortalItem>, season: PortalItem?,
    progress: (PortalItem, PortalItem?) -> Float, focusOnEpisodes: Boolean, onFocusLost: () -> Unit, onPlay: (Int) -> Unit,
) = EpisodeItemContent(episodes, { s, e -> progress(e, s) }, season ?: item, focusOnEpisodes, episodes, onFocusLost, onPlay)(this, index)
