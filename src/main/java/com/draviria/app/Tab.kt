/*
 * Defines the fixed set of app tabs, each pairing a display label with a Material filled icon.
 */
package com.draviria.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Ordinals and entries follow declaration order, so moving a constant changes its ordinal and its
 * place in any list built from entries.
 */
enum class Tab(val label: String, val icon: ImageVector) {
    LIVE("Live TV", Icons.Filled.Home),
    GUIDE("TV Guide", Icons.Filled.DateRange),
    MOVIES("Movies", Icons.Filled.PlayArrow),
    SERIES("Series", Icons.Filled.List),
    SEARCH("Search", Icons.Filled.Search),
    FAVORITES("Favourites", Icons.Filled.Favorite),
    SETTINGS("Settings", Icons.Filled.Settings),
}
