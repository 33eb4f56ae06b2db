package com.draviria.app.ui.screens

import androidx.compose.runtime.MutableState
import com.draviria.app.data.FavoriteKind
import com.draviria.app.data.Repository
import com.draviria.app.portal.PortalItem
import kotlinx.coroutines.CoroutineScope

/** Toggles the series favorite, bumps the reload token and closes the open series. */
private fun seriesToggle(
    repo: Repository,
    show: PortalItem,
    reloadToken: MutableState<Int>,
    openSeries: MutableState<PortalItem?>
): suspend CoroutineScope.() -> Unit = {
    repo.toggleFavorite(FavoriteKind.SERIES, show.id, show.name, show.poster, show.cmd)
    reloadToken.value = reloadToken.value + 1
    openSeries.value = null
}
