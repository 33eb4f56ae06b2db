package com.draviria.app.ui.screens

import androidx.compose.runtime.MutableState
import com.draviria.app.data.FavoriteEntry
import com.draviria.app.data.FavoriteKind
import com.draviria.app.data.Repository
import kotlinx.coroutines.CoroutineScope

/** Toggles the series entry favorite, then bumps the reload token. */
private fun seriesEntryToggle(
    repo: Repository,
    fav: FavoriteEntry,
    reloadToken: MutableState<Int>
): suspend CoroutineScope.() -> Unit = {
    repo.toggleFavorite(FavoriteKind.SERIES, fav.itemId, fav.name, fav.poster, fav.cmd)
    reloadToken.value = reloadToken.value + 1
}
