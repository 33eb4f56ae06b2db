/*
 * Gates the app behind a licence check, then picks one screen from the saved lines and two flags.
 * AppRoot keeps the licence answer only in composition state: it starts as UNCHECKED and, when a
 * key is stored, is replaced once by LicenseManager.verify. Lines observes the repository's
 * servers flow and chooses through an ordered when. An empty list forces the line editor. An entry
 * being edited, or the line manager, opens over the tabs and closes with Back. Otherwise the tab
 * row and the selected tab's screen are shown. Only the Settings tab sets the flags that open the
 * manager or a blank editor.
 */
package com.draviria.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab as TabButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.draviria.app.data.Repository
import com.draviria.app.data.ServerEntry
import com.draviria.app.license.LicenseManager
import com.draviria.app.license.LicenseState
import com.draviria.app.ui.screens.LicenseScreen
import com.draviria.app.ui.screens.FavoritesScreen
import com.draviria.app.ui.screens.GuideScreen
import com.draviria.app.ui.screens.LiveTvScreen
import com.draviria.app.ui.screens.MoviesScreen
import com.draviria.app.ui.screens.SearchScreen
import com.draviria.app.ui.screens.SeriesScreen
import com.draviria.app.ui.screens.SettingsScreen
import com.draviria.app.ui.screens.ServerEditScreen
import com.draviria.app.ui.screens.ServersScreen
import com.draviria.app.ui.theme.accent
import com.draviria.app.ui.theme.background
import com.draviria.app.ui.theme.colorScheme
import com.draviria.app.ui.theme.surface1

/**
 * The app's root: the licence gate, then a line (the line editor on first run) and the tabs.
 * Managing and adding lines open over the tabs.
 */
@Composable
fun AppRoot() {
    val context = LocalContext.current
    // Remembered, so recompositions reuse the repository looked up on first composition instead of
    // calling Repository.get again.
    val repo = remember { Repository.get(context) }
    // Until the effect below replaces it, this initial value alone decides through its valid flag
    // whether the licence screen shows.
    var license by remember { mutableStateOf(LicenseState.UNCHECKED) }
    // Keyed on Unit, so this runs once per entry into composition. With no stored key it does
    // nothing and license keeps its initial value.
    LaunchedEffect(Unit) {
        // A stored key is checked again at every start; the answer may come from the cache.
        repo.prefs.licenseKey?.let { license = LicenseManager.verify(context, it, false) }
    }
    MaterialTheme(colorScheme = colorScheme) {
        Surface(Modifier.fillMaxSize(), color = background) {
            // LicenseScreen gets the current answer and hands back a new one through the callback.
            // As soon as that answer is valid, the next composition replaces the licence screen
            // with Lines.
            if (!license.valid) LicenseScreen(license) { license = it } else Lines(repo)
        }
    }
}

@Composable
private fun Lines(repo: Repository) {
    // Collected as state, so adding the first line or removing the last one recomposes and
    // switches branches below.
    val servers by repo.servers.collectAsState()
    var editing by remember { mutableStateOf<ServerEntry?>(null) }
    var managing by remember { mutableStateOf(false) }
    var tab by remember { mutableStateOf(Tab.LIVE) }
    // Copied into a plain local because a delegated var cannot be smart-cast; inside the branch
    // shown is known to be non-null.
    val shown = editing
    // Order decides precedence: no lines beats everything, and editing beats managing. An edit
    // opened from the manager therefore shows over it, and clearing editing returns to the manager
    // because managing is still true.
    when {
        // onSaved and onCancel do nothing and cancellable is false, so this screen stays for as
        // long as servers is empty.
        servers.isEmpty() -> ServerEditScreen(ServerEntry(), cancellable = false, onSaved = {}, onCancel = {})
        shown != null -> {
            BackHandler { editing = null }
            ServerEditScreen(shown, cancellable = true, onSaved = { editing = null }, onCancel = { editing = null })
        }
        managing -> {
            BackHandler { managing = false }
            ServersScreen(onEdit = { editing = it }, onClose = { managing = false })
        }
        else -> Column(Modifier.fillMaxSize()) {
            // selectedTabIndex uses the ordinal, which matches the row's order because the buttons
            // below are drawn in Tab.entries declaration order.
            ScrollableTabRow(selectedTabIndex = tab.ordinal, containerColor = surface1, contentColor = accent) {
                Tab.entries.forEach { t ->
                    TabButton(selected = t == tab, onClick = { tab = t }, text = { Text(t.label) }, icon = { Icon(t.icon, null) })
                }
            }
            Box(Modifier.fillMaxSize()) {
                when (tab) {
                    Tab.LIVE -> LiveTvScreen()
                    Tab.MOVIES -> MoviesScreen()
                    Tab.SERIES -> SeriesScreen()
                    Tab.SEARCH -> SearchScreen()
                    Tab.FAVORITES -> FavoritesScreen()
                    // Settings is the only tab wired to open the line manager or a blank
                    // ServerEntry in the editor.
                    Tab.SETTINGS -> SettingsScreen(onManageServers = { managing = true }, onAddServer = { editing = ServerEntry() })
                    Tab.GUIDE -> GuideScreen()
                }
            }
        }
    }
}

