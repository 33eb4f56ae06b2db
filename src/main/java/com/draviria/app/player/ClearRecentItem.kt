package com.draviria.app.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.draviria.app.data.Repository

// Clear tile in the recents strip: empties the stored recents of the active server
// (if any) and the strip itself.
@Composable
private fun LazyItemScope.ClearRecentItem(
    repo: Repository,
    recents: MutableState<List<RecentChannel>>,
) {
    ClearRecentTile(
        onClear = remember(repo) {
            {
                val sid = repo.activeServerId
                // An id of 0 stands for no active server, so no stored recents are cleared.
                if (sid != 0L) repo.prefs.clearRecentChannels(sid)
                // The strip is emptied even when no server is active.
                recents.value = emptyList()
            }
        },
    )
}
