/*
 * Shows the visible channels as a lazy column and decides which channel should take focus. When
 * the genre or the list changes, an effect scrolls to a channel waiting to be restored, or else to
 * the first channel, and writes its id to focusChannelId. Each row is handed the same shared state
 * holders and a wrap callback that scrolls to either end of the list.
 */
package com.draviria.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.draviria.app.data.Repository
import com.draviria.app.data.ServerEntry
import com.draviria.app.portal.Channel
import com.draviria.app.portal.EpgEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun BoxScope.ChannelListContent(
    visibleChannels: List<Channel>,
    channelListState: LazyListState,
    scope: CoroutineScope,
    repo: Repository,
    genreTitles: Map<String, String>,
    active: State<ServerEntry?>,
    context: Context,
    selectedGenre: MutableState<String?>,
    restoreChannelId: MutableState<String?>,
    focusChannelId: MutableState<String?>,
    focusFirstPending: MutableState<Boolean>,
    epg: MutableState<Map<String, List<EpgEntry>>>,
    favourites: MutableState<Set<String>>,
    selectedChannel: MutableState<Channel?>,
    recentIds: MutableState<List<String>>,
    guideFor: MutableState<Channel?>,
) {
    val genreForList = selectedGenre.value

    // Runs again whenever the selected genre or the list changes. Restoring a channel takes
    // priority over focusing the first one.
    LaunchedEffect(genreForList, visibleChannels) {
        val restoreId = restoreChannelId.value
        // indexOfFirst returns -1 when no id matches, for example when the restored channel is not
        // in the current genre, so the first-channel branch is tried instead.
        val restoreIndex = if (restoreId != null) visibleChannels.indexOfFirst { it.id == restoreId } else -1
        if (restoreIndex >= 0) {
            channelListState.scrollToItem(restoreIndex)
            focusChannelId.value = restoreId
            // The restore id is cleared only after a match, so an id missing from this list is
            // kept for a later run.
            restoreChannelId.value = null
        } else if (focusFirstPending.value && visibleChannels.isNotEmpty()) {
            channelListState.scrollToItem(0)
            focusChannelId.value = visibleChannels[0].id
            // Resetting the flag focuses the first channel only once. For an empty list the flag
            // stays set until a non-empty list arrives.
            focusFirstPending.value = false
        }
    }

    // Wraps focus around the list: true jumps to the last channel, false to the first.
    val wrapTo: (Boolean) -> Unit = { toEnd ->
        val target = if (toEnd) visibleChannels.lastIndex else 0
        if (target >= 0) {
            // lastIndex is -1 for an empty list, which the guard above skips. scrollToItem
            // suspends, so it runs in the passed scope.
            scope.launch {
                channelListState.scrollToItem(target)
                focusChannelId.value = visibleChannels[target].id
            }
        }
    }

    LazyColumn(
        state = channelListState,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Keying by channel id lets row state follow its channel when the list is filtered. Ids
        // must be unique, because Compose rejects duplicate keys.
        itemsIndexed(
            items = visibleChannels,
            key = { _, ch -> ch.id },
        ) { _, ch ->
            ChannelListItem(
                ch = ch,
                repo = repo,
                visibleChannels = visibleChannels,
                genreTitles = genreTitles,
                active = active,
                context = context,
                scope = scope,
                wrapTo = wrapTo,
                epg = epg,
                favourites = favourites,
                focusChannelId = focusChannelId,
                selectedChannel = selectedChannel,
                recentIds = recentIds,
                guideFor = guideFor,
            )
        }
    }
}
