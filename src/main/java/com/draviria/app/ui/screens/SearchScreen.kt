/*
 * Shows a search screen for channels, movies and series. When the trimmed query has at least two
 * characters and typing pauses for half a second, a coroutine loads all three result lists through
 * the repository, applies filterAdult to each, and writes them into remembered states. The grid
 * reads those lists and draws a titled section for each one that is not empty. A tapped card
 * stores its item in `selected` and sets `openSeason`. Those two states then choose whether a
 * series or movie detail dialog appears over the screen, with a favourite toggle backed by the
 * repository.
 */
package com.draviria.app.ui.screens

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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.setValue
import android.content.Context
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.draviria.app.data.FavoriteKind
import com.draviria.app.data.Repository
import com.draviria.app.player.PlaybackQueue
import com.draviria.app.portal.Channel
import com.draviria.app.portal.PortalItem
import com.draviria.app.ui.CastButton
import com.draviria.app.ui.FocusCard
import com.draviria.app.ui.PosterCard
import com.draviria.app.ui.SearchField
import com.draviria.app.ui.theme.accent
import com.draviria.app.ui.theme.textMuted

import kotlinx.coroutines.delay

@Composable
fun SearchScreen() {
    val context = LocalContext.current
    // Remembered so the repository lookup runs once rather than on every recomposition.
    val repo = remember { Repository.get(context) }
    // The active server's id is a key of the search effect, so switching servers reruns the
    // current query against the new source.
    val server by repo.activeServer.collectAsState()

    val query = remember { mutableStateOf("") }
    val searching = remember { mutableStateOf(false) }
    val movies = remember { mutableStateOf<List<PortalItem>>(emptyList()) }
    val series = remember { mutableStateOf<List<PortalItem>>(emptyList()) }
    val channels = remember { mutableStateOf<List<Channel>>(emptyList()) }
    // A non-null item opens a detail dialog, and setting it back to null closes it. Cards always
    // set `openSeason` before `selected`, so the dialog type is already decided when it first
    // shows.
    val selected = remember { mutableStateOf<PortalItem?>(null) }
    val openSeason = remember { mutableStateOf(false) }
    val serverId = server?.id

    // Debounced search. Movies and series are searched by the portal;
    // live channels are filtered locally by name.
    LaunchedEffect(query.value, serverId) {
        val q = query.value.trim()
        // Queries shorter than two characters after trimming clear every list and stop. For
        // example, " a " trims to "a", which has length 1.
        if (q.length < 2) {
            movies.value = emptyList(); series.value = emptyList(); channels.value = emptyList()
            searching.value = false; return@LaunchedEffect
        }
        // The effect restarts whenever query.value changes, which cancels the previous run during
        // this delay. A search therefore runs only after 500 ms without a keystroke.
        delay(500)
        searching.value = true
        // The three sources are fetched one after another. Each is wrapped separately, so a
        // failure in one leaves only that list empty while the others still load.
        channels.value = runCatching {
            repo.filterAdult(repo.channels()) { it.adult }
                .filter { it.name.contains(q, ignoreCase = true) }.take(30)
        }.getOrDefault(emptyList())
        movies.value = runCatching {
            repo.filterAdult(repo.vodPage(null, 1, q).items) { it.adult } // portal search
        }.getOrDefault(emptyList())
        series.value = runCatching {
            repo.filterAdult(repo.seriesPage(null, 1, q).items) { it.adult }
        }.getOrDefault(emptyList())
        searching.value = false
    }

    Column(Modifier.fillMaxSize().padding(20.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Search", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
            // The cast button appears only on screens narrower than 600 dp.
            if (LocalConfiguration.current.screenWidthDp < 600) CastButton(Modifier.size(40.dp))
        }
        Spacer(Modifier.height(12.dp))
        SearchField(query.value, { query.value = it }, Modifier.fillMaxWidth(0.7f), "Channels, movies and series")
        Spacer(Modifier.height(16.dp))

        if (searching.value) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(18.dp), color = accent, strokeWidth = 2.dp)
                Text("Searching…", color = textMuted, modifier = Modifier.padding(start = 10.dp))
            }
        }

        // Repeats the effect's two-character rule so the hint shows immediately, without waiting
        // for the effect to clear the lists.
        if (query.value.trim().length < 2) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Type at least two characters", color = textMuted)
            }
        } else if (!searching.value && channels.value.isEmpty() && movies.value.isEmpty() && series.value.isEmpty()) {
            // Shown only once searching has finished, so an in-progress search is not reported as
            // having no matches.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Nothing matched \"${query.value.trim()}\"", color = textMuted)
            }
        } else {
            // Portrait poster cards: one column per 190 dp, between 2 and 6 columns.
            val cols = (LocalConfiguration.current.screenWidthDp / 190).coerceIn(2, 6)
            // Worked example of the column count: 1000 dp / 190 gives 5 columns, 300 dp gives 1
            // and is raised to 2, and 1400 dp gives 7 and is capped at 6.
            LazyVerticalGrid(
                GridCells.Fixed(cols),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                if (channels.value.isNotEmpty()) {
                    // Each section header spans the full row, so its cards start on a new line
                    // below it.
                    item(key = "h-channels", span = { GridItemSpan(maxLineSpan) }) {
                        ChannelsHeader(channels.value)
                    }
                    items(channels.value, key = { it.id }) { channel ->
                        ChannelCard(channel, context)
                    }
                }
                if (movies.value.isNotEmpty()) {
                    item(key = "h-movies", span = { GridItemSpan(maxLineSpan) }) {
                        MoviesHeader(movies.value)
                    }
                    // The "m" and "s" prefixes keep movie and series keys distinct from each other
                    // when the same id appears in both lists.
                    items(movies.value, key = { "m" + it.id }) { movie ->
                        MovieCard(movie, selected, openSeason)
                    }
                }
                if (series.value.isNotEmpty()) {
                    item(key = "h-series", span = { GridItemSpan(maxLineSpan) }) {
                        SeriesHeader(series.value)
                    }
                    items(series.value, key = { "s" + it.id }) { show ->
                        SeriesCard(show, selected, openSeason)
                    }
                }
            }
        }
    }

    // The dialog is composed alongside the Column, so it overlays the results while an item is
    // selected.
    selected.value?.let { item ->
        val kind = if (openSeason.value) FavoriteKind.SERIES else FavoriteKind.MOVIE
        // Keyed on item id and kind, so the favourite flag is looked up again from the repository
        // when a different item or dialog type is shown.
        var favourite by remember(item.id, kind) { mutableStateOf(repo.favorites(kind).any { it.itemId == item.id }) }
        // The value returned by toggleFavorite becomes the displayed favourite state.
        val toggleFavourite = { favourite = repo.toggleFavorite(kind, item.id, item.name, item.poster, item.cmd, item.categoryId, item.adult) }
        if (openSeason.value) {
            SeriesDetailDialog(item, item.categoryId, favourite, toggleFavourite, { selected.value = null })
        } else {
            // Play starts single-item playback of the movie and then clears the selection, which
            // closes the dialog.
            MediaDetailDialog(item, favourite, "Play",
                { PlaybackQueue.playSingle(context, item.toPlayableMovie()); selected.value = null },
                toggleFavourite,
                { selected.value = null })
        }
    }
}

/**
 * Renders the section title with its count, for example "Movies · 12".
 */
@Composable
private fun ResultsHeader(title: String, count: Int) =
    Text("$title · $count", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))

@Composable private fun ChannelsHeader(channels: List<Channel>) = ResultsHeader("Channels", channels.size)
@Composable private fun MoviesHeader(movies: List<PortalItem>) = ResultsHeader("Movies", movies.size)
@Composable private fun SeriesHeader(series: List<PortalItem>) = ResultsHeader("Series", series.size)

/** A channel found by name: OK plays it. */
@Composable
private fun ChannelCard(channel: Channel, context: Context) {
    // Activating the card plays this channel alone through the playback queue.
    FocusCard({ PlaybackQueue.playSingle(context, channel.toPlayable()) }, Modifier.fillMaxWidth()) {
        Text(channel.name, maxLines = 2, modifier = Modifier.padding(14.dp))
    }
}

/** A film found by the provider; one carrying series numbers opens as a series. */
@Composable
private fun MovieCard(movie: PortalItem, selected: MutableState<PortalItem?>, openSeason: MutableState<Boolean>) =
    PosterCard(movie.name, movie.year, movie.poster, {
        // A movie result marked as a series, or carrying series numbers, opens the series dialog
        // instead of the movie dialog.
        openSeason.value = movie.isSeries || movie.seriesNumbers.isNotEmpty()
        selected.value = movie
    }, Modifier.fillMaxWidth())

/**
 * Series results always open the series dialog.
 */
@Composable
private fun SeriesCard(show: PortalItem, selected: MutableState<PortalItem?>, openSeason: MutableState<Boolean>) =
    PosterCard(show.name, show.year, show.poster, { openSeason.value = true; selected.value = show }, Modifier.fillMaxWidth())
