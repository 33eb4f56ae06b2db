/*
 * Renders one row of the channel list and wires its actions to shared Compose state. Reads of the
 * EPG map, favourites set and requested-focus id go through delegated state, so the row recomposes
 * when any of them changes. Clicks write the selection and guide states. A double-click queues
 * every visible channel for playback and records watch history for the active server. Favourite
 * toggles run in the supplied coroutine scope and then reload the favourites set from the
 * repository.
 */
package com.draviria.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import com.draviria.app.data.FavoriteKind
import com.draviria.app.data.Repository
import com.draviria.app.data.ServerEntry
import com.draviria.app.player.PlaybackQueue
import com.draviria.app.portal.Channel
import com.draviria.app.portal.EpgEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Per-item body for the channels list: renders a [ChannelRow] for the channel
 * at the given index and wires its click, play, info, favourite and focus
 * actions.
 */
class ChannelItemContent(
    private val items: List<Channel>,
    private val repo: Repository,
    private val visibleChannels: List<Channel>,
    private val genreTitles: Map<String, String>,
    private val activeState: State<ServerEntry?>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val wrapTo: (@Composable LazyItemScope.(Int) -> Unit) -> (@Composable LazyItemScope.(Int) -> Unit),
    private val epgState: MutableState<Map<String, List<EpgEntry>>>,
    private val favouritesState: MutableState<Set<String>>,
    private val focusChannelIdState: MutableState<String?>,
    private val selectedChannelState: MutableState<Channel?>,
    private val recentIdsState: MutableState<List<String>>,
    private val guideForState: MutableState<Channel?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val channel = items[i]
        val epgMap by epgState
        // Uses the first EPG entry live at the current time; it is null when the channel has no
        // EPG list or nothing is airing now.
        val entry = epgMap[channel.id]?.firstOrNull { it.isLiveAt(System.currentTimeMillis()) }
        val logo = repo.logoUrl(channel.logo)
        val favSet by favouritesState
        val isFav = channel.id in favSet
        val isFirstInRow = i == 0
        // The last-row check compares against visibleChannels, while the first-row check and the
        // lookup use the index into items.
        val isLastInRow = i == visibleChannels.lastIndex
        val focusedRow by focusChannelIdState
        // This flag is passed as isPlaying, and onFocused clears the id, so the requested
        // highlight applies only until the row takes focus.
        val isFocused = focusedRow == channel.id
        ChannelRow(
            channel = channel,
            logoUrl = logo,
            nowShowing = entry,
            isFavourite = isFav,
            onClick = { selectedChannelState.value = channel },
            onDoubleClick = {
                val playable = visibleChannels.map { ch ->
                    val rowNow = nowOn(epgMap, ch.id)
                    // Each queued channel carries its own current programme. If the clicked
                    // channel is not visible, indexOfFirst gives -1 and the start index is coerced
                    // to 0.
                    ch.toPlayable(genreTitles, now = rowNow)
                }
                val startIndex = visibleChannels.indexOfFirst { it.id == channel.id }
                // Persist the last-watched and recent channels for the active server.
                activeState.value?.let { entry ->
                    val serverId = entry.id
                    // History is written only when a server is active; without one, playback still
                    // starts but nothing is persisted.
                    repo.prefs.setLastChannel(serverId, channel.id)
                    repo.prefs.noteChannelWatched(serverId, channel.id)
                    // Recents are reread after noting the watch, so the UI list includes this
                    // channel.
                    recentIdsState.value = repo.prefs.recentChannels(serverId)
                }
                PlaybackQueue.play(context, playable, startIndex.coerceAtLeast(0))
            },
            onInfo = {
                selectedChannelState.value = channel
                guideForState.value = channel
            },
            onToggleFavourite = {
                this.scope.launch {
                    repo.toggleFavorite(
                        FavoriteKind.CHANNEL, channel.id, channel.name,
                        repo.logoUrl(channel.logo), channel.cmd,
                        adult = channel.adult,
                    )
                    // The set is rebuilt from the repository after the toggle rather than flipped
                    // locally, so it matches the stored favourites.
                    favouritesState.value = repo.favorites(FavoriteKind.CHANNEL).map { it.itemId }.toSet()
                }
            },
            isFirstInRow = isFirstInRow,
            isLastInRow = isLastInRow,
            isPlaying = isFocused,
            onFocused = {
                // Reset the requested focus channel.
                focusChannelIdState.value = null
            },
            wrapTo = wrapTo,
        )
    }
}
