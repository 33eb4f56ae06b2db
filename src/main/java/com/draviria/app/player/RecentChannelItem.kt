package com.draviria.app.player

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.media3.common.Player
import com.draviria.app.data.Repository

// One recent-channel tile in the recents strip; tapping it plays that channel.
@Composable
private fun LazyItemScope.RecentChannelItem(
    index: Int,
    channels: List<RecentChannel>,
    current: PlayableItem,
    currentRef: State<PlayableItem>,
    activePlayerRef: State<Player>,
    repo: Repository,
    context: Context,
    overlayVisible: MutableState<Boolean>,
    playables: MutableState<List<PlayableItem>>,
    castAnyway: MutableState<Boolean>,
    playLocally: MutableState<Boolean>,
    castProblem: MutableState<CastProblem?>,
    liveRetries: MutableState<Int>,
    liveSoftRetries: MutableState<Int>,
    liveCycles: MutableState<Int>,
    lastEndedAt: MutableState<Long>,
    timeshiftStart: MutableState<Long?>,
    landOnMillis: MutableState<Long?>,
    landingNote: MutableState<String?>,
    liveAddress: MutableState<Pair<String, String>?>,
    controlsActive: MutableState<Boolean>,
    seekTarget: MutableState<Long?>,
    indexState: MutableState<Int>,
) {
    // index must lie within channels, or this throws IndexOutOfBoundsException.
    val recent = channels[index]
    // The lambda is rebuilt only when one of these keys changes; the MutableState arguments come
    // from the composition that last built it.
    val onClick: () -> Unit = remember(recent, currentRef, activePlayerRef, repo, context) {
        {
            overlayVisible.value = true
            // A recent channel missing from the playable list is appended and then played.
            val livePlayables = playables.value
            val pos = livePlayables.indexOfFirst { it.id == recent.id }
            if (pos >= 0) {
                goTo(
                    context, currentRef, activePlayerRef, repo,
                    castAnyway, playLocally, castProblem,
                    liveRetries, liveSoftRetries, liveCycles, lastEndedAt,
                    timeshiftStart, landOnMillis, landingNote, liveAddress,
                    controlsActive, seekTarget, indexState, pos,
                )
            } else {
                // Stored before goTo so the new item already exists at the index passed; with five
                // playables it lands at 4.
                val appended = playables.value + recent.toPlayable()
                playables.value = appended
                goTo(
                    context, currentRef, activePlayerRef, repo,
                    castAnyway, playLocally, castProblem,
                    liveRetries, liveSoftRetries, liveCycles, lastEndedAt,
                    timeshiftStart, landOnMillis, landingNote, liveAddress,
                    controlsActive, seekTarget, indexState, appended.lastIndex,
                )
            }
        }
    }
    RecentTile(
        recent = recent,
        isCurrent = recent.id == current.id,
        onClick,
    )
}
