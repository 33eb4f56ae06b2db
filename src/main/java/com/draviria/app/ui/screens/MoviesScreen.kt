package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.draviria.app.data.FavoriteKind
import com.draviria.app.data.Repository
import com.draviria.app.data.ResumeEntry
import com.draviria.app.player.PlayableItem
import com.draviria.app.player.PlaybackQueue
import com.draviria.app.portal.CatalogueFacets
import com.draviria.app.portal.CatalogueFilter
import com.draviria.app.portal.Category
import com.draviria.app.portal.PortalItem
import com.draviria.app.ui.CategoryScaffold
import com.draviria.app.ui.SideListItem
import com.draviria.app.ui.ErrorState
import com.draviria.app.ui.LoadingState
import com.draviria.app.ui.PinDialog
import com.draviria.app.ui.SearchField
import com.draviria.app.ui.theme.textMuted
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun MoviesScreen() = MediaBrowser(series = false)

/** "All" shows every title; any other value is a portal category id. */
private const val CATEGORY_ALL = "*"

/** Shared browser for VOD and series: categories + search + filters + a paged grid + a detail dialog. */
@Composable
fun MediaBrowser(series: Boolean) {
    val ctx = LocalContext.current
    val repo = remember { Repository.get(ctx) }
    val scope = rememberCoroutineScope()
    val server = repo.activeServer.collectAsState().value

    var categories by remember { mutableStateOf(emptyList<Category>()) }
    var selectedCat by remember(server?.id) { mutableStateOf(CATEGORY_ALL) }
    var items by remember { mutableStateOf(emptyList<PortalItem>()) }
    var page by remember { mutableStateOf(1) }
    var hasMore by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    // The next-page fetch in flight; a reload of the grid cancels it.
    var moreJob by remember { mutableStateOf<Job?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    var debouncedQuery by remember { mutableStateOf("") }
    var favorites by remember { mutableStateOf(setOf<String>()) }
    // Resume positions (titles paused part-way through), keyed by item key, e.g. "movie:<id>".
    var continueMap by remember { mutableStateOf(mapOf<String, ResumeEntry>()) }
    var detail by remember { mutableStateOf<PortalItem?>(null) }
    var reloadKey by remember { mutableStateOf(0) }
    val adultUnlocked by repo.adultUnlocked.collectAsState()
    // The hide-adult preference wins over the session unlock: with it on, this is false even after
    // a correct PIN.
    val adultPinUnlocked = !repo.prefs.hideAdultContent && adultUnlocked
    var pinPromptOpen by remember { mutableStateOf(false) }
    val kind = if (series) FavoriteKind.SERIES else FavoriteKind.MOVIE
    val hideAdult = repo.prefs.hideAdultContent

    // Whether the portal serves series inside its VOD feed; in that mode a real category is
    // always selected instead of "All".
    var seriesSplit by remember { mutableStateOf(false) }
    var catalogueFacets by remember { mutableStateOf(CatalogueFacets()) }
    var catalogueFilter by remember { mutableStateOf(CatalogueFilter()) }

    val selectedCategory = categories.firstOrNull { it.id == selectedCat }
    // A category flagged adult stays locked until the PIN is entered. adultPinUnlocked is false
    // whenever hideAdultContent is on, so the preference overrides a session unlock.
    val selectionLocked = selectedCategory != null && selectedCategory.adult && !adultPinUnlocked

    // Refresh favourites and resume positions when the adult unlock state changes.
    LaunchedEffect(adultPinUnlocked) {
        // On failure the previous values are kept, whereas the server-change effect below falls
        // back to empty.
        favorites = runCatching { repo.favorites(kind).map { it.itemId }.toSet() }.getOrElse { favorites }
        continueMap = runCatching { repo.continueWatching().associateBy { it.itemKey } }
            .getOrElse { continueMap }
    }

    // Debounce search: wait 450 ms after the last keystroke before hitting the portal.
    LaunchedEffect(query) { delay(450); debouncedQuery = query.trim() }

    // Categories, the split-mode probe, favourites and resume positions for the active server.
    LaunchedEffect(server?.id, reloadKey) {
        runCatching {
            val fetched = (if (series) repo.seriesCategories() else repo.vodCategories())
                .filter { !it.adult || !hideAdult }
            categories = fetched
            seriesSplit = runCatching { repo.seriesLiveInVod() }.getOrDefault(false)
            // In split mode the category list is the navigation: default to its first entry.
            if (seriesSplit && selectedCat == CATEGORY_ALL) {
                fetched.firstOrNull()?.let { selectedCat = it.id }
            }
        }
        // Runs even if the category fetch above failed, so favourites still refresh for the new
        // server.
        favorites = runCatching { repo.favorites(kind).map { it.itemId }.toSet() }.getOrDefault(emptySet())
        continueMap = runCatching { repo.continueWatching().associateBy { it.itemKey } }
            .getOrDefault(emptyMap())
    }
    // The catalogue facets for this feed; the filter is reset whenever they are reloaded.
    LaunchedEffect(server?.id, series, reloadKey) {
        // Cleared first so facets from the previous feed are not offered while the new ones load.
        // Resetting the filter also reloads the grid, since it is a grid key.
        catalogueFacets = CatalogueFacets()
        catalogueFilter = CatalogueFilter()
        catalogueFacets = repo.catalogueFacets(series)
    }

    // The item grid: reloaded whenever the server, category, query, filter or unlock state changes.
    LaunchedEffect(server?.id, selectedCat, debouncedQuery, reloadKey,
        adultPinUnlocked, categories, seriesSplit, catalogueFilter) {
            moreJob?.cancel()
            // A locked selection clears the grid and returns before loading or fetching, so
            // nothing from the adult category is requested.
            if (selectionLocked) {
                items = emptyList()
                hasMore = false
                loading = false
                return@LaunchedEffect
            }
            // Split mode never loads the unscoped feed; it waits for a real category to be selected.
            if (seriesSplit && selectedCat == CATEGORY_ALL) {
                // If a category exists, selecting it restarts the effect. If the list is empty,
                // loading is cleared so the empty-state text shows instead of a spinner.
                categories.firstOrNull()?.let { selectedCat = it.id } ?: run { loading = false }
                return@LaunchedEffect
            }
            loading = true
            error = null
            page = 1
            try {
                val catId = selectedCat.takeIf { it != CATEGORY_ALL }
                suspend fun firstPage() = run {
                    val q = debouncedQuery.takeIf { it.isNotBlank() }
                    if (series) repo.seriesPage(catId, 1, q, catalogueFilter) else repo.vodPage(catId, 1, q, catalogueFilter)
                }
                // firstPage reads debouncedQuery and catalogueFilter when called, so both passes
                // use the same inputs as the effect keys.
                var result = firstPage()
                var pass = repo.filterAdult(result.items) { it.adult }
                var more = result.hasMore
                // An empty unfiltered first page is retried once after a short pause; an empty
                // filtered page is taken as the answer.
                if (pass.isEmpty() && catalogueFilter.isDefault) {
                    // Retried once only, 400 ms later. A second empty page is accepted as the
                    // result.
                    delay(400)
                    result = firstPage()
                    pass = repo.filterAdult(result.items) { it.adult }
                    more = result.hasMore
                }
                // An empty unfiltered "All" view with no search falls back to the first category.
                if (pass.isEmpty() && catalogueFilter.isDefault && debouncedQuery.isBlank() && catId == null && categories.isNotEmpty()) {
                    // Changing selectedCat restarts this effect because it is a key. The new run
                    // resets loading, so this run returns without clearing it.
                    selectedCat = categories.first().id
                    return@LaunchedEffect
                }
                items = pass
                hasMore = more
            } catch (e: CancellationException) {
                // Cancellation must be rethrown. Any key change cancels this effect, and catching
                // it as an Exception would show a spurious error and touch state from a dead run.
                throw e
            } catch (e: Exception) {
                // A failed first page leaves an error state behind instead of an empty grid.
                items = emptyList()
                hasMore = false
                error = e.message ?: "Could not load titles"
            }
            // Runs after a failure as well, so the error branch is shown rather than the spinner.
            loading = false
    }

    fun loadMore() {
        // Prevents overlapping page fetches, and prevents paging while the first page is still
        // loading.
        if (loadingMore || !hasMore || loading) return
        loadingMore = true
        moreJob = scope.launch {
            // page advances only after a successful fetch, so a failed or cancelled fetch asks for
            // the same page next time.
            val next = page + 1
            val cat = selectedCat.takeIf { it != CATEGORY_ALL }
            val result = runCatching {
                val q = debouncedQuery.takeIf { it.isNotBlank() }
                if (series) repo.seriesPage(cat, next, q, catalogueFilter) else repo.vodPage(cat, next, q, catalogueFilter)
            }.getOrNull()
            if (result != null) {
                page = next
                // Filter adult titles out of the new page before appending it.
                items = items + repo.filterAdult(result.items) { it.adult }
                hasMore = result.hasMore
            }
            loadingMore = false
        }
    }

    fun toggleFavourite(item: PortalItem) {
        scope.launch {
            repo.toggleFavorite(kind, item.id, item.name, item.poster, item.cmd, item.categoryId, item.adult)
            favorites = repo.favorites(kind).map { it.itemId }.toSet()
        }
    }

    // Placed after every effect is declared, so they still run while no server is selected.
    if (server == null) { ErrorState("No server selected"); return }

    // Falls back to "All" when the selected id is not in the current list, e.g. just after
    // switching server.
    val selectedTitle = if (selectedCat == CATEGORY_ALL) "All" else categories.firstOrNull { it.id == selectedCat }?.title ?: "All"
    CategoryScaffold(
        title = if (series) "Series" else "Movies",
        selectedLabel = selectedTitle,
        sidebar = { closeAfterSelection ->
            LazyColumn {
                // In split mode there is no "All" entry; a real category is always selected.
                if (!seriesSplit) item { categoryRow("All", CATEGORY_ALL, closeAfterSelection,
                    { selectedCat = CATEGORY_ALL }, Modifier.fillMaxWidth(), selected = selectedCat == CATEGORY_ALL) }
                items(categories, key = { it.id }) { c: Category -> categoryRow(
                    title = c.title,
                    id = c.id,
                    lockedAdult = c.adult && !adultPinUnlocked,
                    closeAfterSelection = closeAfterSelection,
                    select = { selectedCat = it },
                    modifier = Modifier.fillMaxWidth(),
                    selected = selectedCat == c.id,
                    onLockedSelect = { pinPromptOpen = true }
                ) }
            }
        },
        content = {
        Column(Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 12.dp)) {
            SearchField(query, { query = it }, Modifier.fillMaxWidth(0.6f),
                if (series) "Search series" else "Search movies")
            Spacer(Modifier.height(12.dp))
            // Filters are hidden while the selected category is locked.
            if (!selectionLocked) {
                CatalogueFilterBar(catalogueFacets, catalogueFilter, { catalogueFilter = it })
            }
            when {
                selectionLocked -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("This category is locked. Enter the parental PIN to show it.", color = textMuted)
                        Spacer(Modifier.height(14.dp))
                        Button(onClick = { pinPromptOpen = true }) {
                            Text("Unlock")
                        }
                    }
                }
                loading && items.isEmpty() -> LoadingState("Loading…")
                // Errors are shown only over an empty grid; paging failures never reach here.
                error != null && items.isEmpty() -> ErrorState(error!!, onRetry = { reloadKey++ })
                items.isEmpty() -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text(when {
                        debouncedQuery.isNotBlank() -> "Nothing matched \"$debouncedQuery\""
                        !catalogueFilter.isDefault -> buildString {
                            append("Nothing here")
                            val facetBits = listOfNotNull(
                                catalogueFilter.genre,
                                (catalogueFilter.decade?.takeIf { it > 0 })?.let { "${it}s" },
                            )
                            if (facetBits.isNotEmpty()) append(" in ").append(facetBits.joinToString(" from the "))
                            append(".\n\nClear the buttons above to see everything again.")
                        }
                        series && categories.isEmpty() ->
                            "This portal has no series module, and none of its VOD categories look like television.\n\n" +
                            "Any box sets it carries are in the Movies tab — open one and you get the season and episode list."
                        else -> "Nothing here"
                    }, color = textMuted)
                }
                // Poster grid; tapping a title opens its detail dialog.
                else -> PullToRefresh(refreshing = loading, onRefresh = { reloadKey++ }, modifier = Modifier.fillMaxSize()) {
                    MediaGrid(
                        items = items,
                        favourites = favorites,
                        onOpen = { detail = it },
                        onToggleFavourite = { toggleFavourite(it) },
                        loadingMore = loadingMore,
                        onLoadMore = ::loadMore,
                        // Movies: a bar when a viewing is in progress (the resume map is keyed
                        // "movie:<id>").
                        progressFor = { item -> if (series) 0f else continueMap["movie:${item.id}"]?.progress ?: 0f },
                    )
                }
            }
        }
        },
    )

    if (pinPromptOpen) {
        PinDialog("Parental PIN", "Unlock", required = false,
            onDismiss = { pinPromptOpen = false },
            onSubmit = { entered ->
                val correct = repo.checkAdultPin(entered)
                if (correct) {
                    // The unlock lasts for the session. Through adultUnlocked it changes
                    // adultPinUnlocked, which refreshes favourites and reloads the grid.
                    repo.setAdultUnlocked(true)
                    pinPromptOpen = false
                }
                correct
            },
            hint = "Enter the PIN to show adult categories for the rest of this session.")
    }

    detail?.let { item ->
        // Series titles (or titles carrying series numbers) open the series overlay; plain
        // movies get the movie dialog.
        val id = item.id
        // In the Series tab every title opens the series dialog. In Movies, only titles marked as
        // series or carrying series numbers do.
        if (series || item.isSeries || item.seriesNumbers.isNotEmpty()) {
            // The category id is passed only when a real category is selected; "All" becomes null.
            SeriesDetailDialog(item, selectedCat.takeIf { it != CATEGORY_ALL },
                favourite = id in favorites,
                onToggleFavourite = { toggleFavourite(item) },
                onDismiss = { detail = null })
            return@let
        }
        // Resume entries for movies are keyed "movie:<id>". "Resume" plays without clearing the
        // entry, while "Start over" removes it first.
        val resume = continueMap["movie:$id"]
        MediaDetailDialog(item = item, favourite = id in favorites,
            primaryLabel = if (resume != null) "Start over" else "Play",
            onPrimary = {
                // "Start over" drops the stored position so playback doesn't seek back in.
                repo.clearResume("movie:$id")
                continueMap = continueMap - "movie:$id"
                PlaybackQueue.playSingle(ctx, item.toPlayableMovie()) ; detail = null
            },
            onToggleFavourite = { toggleFavourite(item) },
            onDismiss = { detail = null },
            resumeLabel = if (resume != null) "Resume" else null,
            onResume = if (resume != null) ({ PlaybackQueue.playSingle(ctx, item.toPlayableMovie()) ; detail = null }) else null)
    }
}

/**
 * itemKey must match the "movie:<id>" key used for the resume lookup and clearResume, or progress
 * would not be found again.
 */
fun PortalItem.toPlayableMovie() = PlayableItem(
    id, name, year, cmd, false,
    poster = poster, adult = adult, lookupIds = listOf(id), resumeKey = "movie:$id"
)

/** One category in the side list; an adult one that is still locked asks for the PIN instead. */
@Composable
private fun categoryRow(
    title: String,
    id: String,
    closeAfterSelection: () -> Unit,
    select: (String) -> Unit,
    modifier: Modifier,
    selected: Boolean,
    lockedAdult: Boolean = false,
    onLockedSelect: () -> Unit = {},
) {
    SideListItem(title, selected, onClick = {
        select(id)
        if (lockedAdult) onLockedSelect() else closeAfterSelection()
    }, modifier, trailing = if (lockedAdult) "Locked" else null)
}
