/*
 * Stores fifteen series-screen values, fixed at construction, in one callable that takes a
 * Composer and an Int and forwards everything to seriesScreenContentB. Showing new state needs a
 * new instance.
 */
package com.draviria.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.draviria.app.portal.PortalItem

internal class SeriesScreenLambdaB(
    private val season: PortalItem,
    private val isFocused: Boolean,
    private val episodes: List<PortalItem>,
    private val selectedSeason: PortalItem?,
    private val onSelectSeason: (PortalItem) -> Unit,
    private val seasons: List<PortalItem>,
    private val isLoading: Boolean,
    private val isEnabled: Boolean,
    private val title: String,
    private val header: @Composable () -> Unit,
    private val onEpisodeSelected: (Int) -> Unit,
    private val onBack: () -> Unit,
    private val onRetry: () -> Unit,
    private val selectedIndex: Int,
    private val count: Int,
) : Function2<Composer?, Int, Unit> {
  override fun invoke(composer: Composer?, changed: Int) {
    // Arguments go in constructor order, then composer and changed unchanged. Several share a type
    // (three Booleans, two Ints, two no-argument callbacks), so a swapped pair still compiles.
    seriesScreenContentB(season, isFocused, episodes, selectedSeason, onSelectSeason, seasons,
        isLoading, isEnabled, title, header, onEpisodeSelected, onBack, onRetry, selectedIndex,
        count, composer, changed)
  }
}
