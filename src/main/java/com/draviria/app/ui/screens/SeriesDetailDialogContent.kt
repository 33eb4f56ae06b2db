/*
 * Picks the compact or the wide series layout and passes both the same data. That data is the
 * current values of the shared state holders, the play, favourite and dismiss callbacks, and a
 * progress lookup built from the repository. Reading each .value inside invoke subscribes this
 * composable to those states, so a change to seasons, episodes, the loading flags or message
 * recomposes the layout. Choosing a season here only writes selectedSeason.
 */
package com.draviria.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.draviria.app.data.Repository
import com.draviria.app.portal.PortalItem

private class SeriesDetailDialogContent(
    private val compact: Boolean,
    private val item: PortalItem,
    private val favourite: Boolean,
    private val selectedSeason: MutableState<PortalItem?>,
    private val repo: Repository,
    private val playEpisode: (Int) -> Unit,
    private val onToggleFavourite: () -> Unit,
    private val onDismiss: () -> Unit,
    private val seasons: MutableState<List<PortalItem>>,
    private val episodes: MutableState<List<PortalItem>>,
    private val loadingSeasons: MutableState<Boolean>,
    private val loadingEpisodes: MutableState<Boolean>,
    private val message: MutableState<String?>,
) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Both branches pass identical arguments and only the layout composable differs, so a new
        // parameter must be added to both.
        if (compact) {
            // The progress lambda is remembered per repo and item, and reports 0f when the
            // repository has no resume entry for that episode's key.
            CompactSeriesLayout(
                item = item,
                favourite = favourite,
                seasons = seasons.value,
                selectedSeason = selectedSeason.value,
                onSelectSeason = { selectedSeason.value = it },
                episodes = episodes.value,
                loadingSeasons = loadingSeasons.value,
                loadingEpisodes = loadingEpisodes.value,
                message = message.value,
                episodeProgress = remember(repo, item) {
                    { season, episode -> repo.resumeFor(episodeResumeKey(item, season, episode))?.progress ?: 0f }
                },
                onPlayEpisode = playEpisode,
                onToggleFavourite = onToggleFavourite,
                onClose = onDismiss,
            )
        } else {
            // This branch's remembered progress lambda is separate from the compact one, so
            // switching layouts builds a new lambda.
            WideSeriesLayout(
                item = item,
                favourite = favourite,
                seasons = seasons.value,
                selectedSeason = selectedSeason.value,
                onSelectSeason = { selectedSeason.value = it },
                episodes = episodes.value,
                loadingSeasons = loadingSeasons.value,
                loadingEpisodes = loadingEpisodes.value,
                message = message.value,
                episodeProgress = remember(repo, item) {
                    { season, episode -> repo.resumeFor(episodeResumeKey(item, season, episode))?.progress ?: 0f }
                },
                onPlayEpisode = playEpisode,
                onToggleFavourite = onToggleFavourite,
                onClose = onDismiss,
            )
        }
    }
}
