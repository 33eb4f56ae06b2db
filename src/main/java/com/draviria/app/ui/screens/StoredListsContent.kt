/*
 * Builds the settings section that controls how often the stored channel list and TV guide are
 * refetched, and shows how old those stored copies are. All state comes in through the constructor
 * as Compose state holders, Prefs and Repository. Each toggle writes its in-memory state, so the
 * screen redraws at once, and the matching Prefs field, so the choice persists. Cache ages come
 * from Repository and are memoized until cacheToken or the active server changes. A manual refresh
 * button launches refreshGuideFromServer on the given scope, and the refreshing and refreshMessage
 * holders drive the button's enabled state and the text beside it.
 */
package com.draviria.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draviria.app.data.GuideRefreshScheduler
import com.draviria.app.data.Prefs
import com.draviria.app.data.Repository
import com.draviria.app.data.ServerEntry
import com.draviria.app.ui.theme.focusHighlight
import com.draviria.app.ui.theme.textMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements a composable function type, so an instance can be passed wherever a composable lambda
 * is expected; it keeps no state of its own, because every value lives in the holders the caller
 * supplies.
 */
internal class StoredListsContent(
    private val prefs: Prefs,
    private val context: Context,
    private val channelRefresh: MutableState<Int>,
    private val guideRefresh: MutableState<Int>,
    private val refreshOnStart: MutableState<Boolean>,
    private val backgroundRefresh: MutableState<Boolean>,
    private val cacheToken: MutableState<Int>,
    private val active: State<ServerEntry?>,
    private val repo: Repository,
    private val scope: CoroutineScope,
    private val refreshing: MutableState<Boolean>,
    private val refreshMessage: MutableState<String?>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
                Text(
                    "The channel list and the guide are stored on this device, so the " +
                        "app opens with them already on screen instead of waiting for " +
                        "the server. These settings decide how often a fresh copy is " +
                        "fetched.",
                    style = MaterialTheme.typography.bodySmall,
                    color = textMuted,
                )
                Spacer(Modifier.height(14.dp))

                Text("Channel list", style = MaterialTheme.typography.titleSmall)
                Text(
                    "A package changes when the operator rebuilds it, which is not " +
                        "often.",
                    style = MaterialTheme.typography.labelSmall,
                    color = textMuted,
                )
                Spacer(Modifier.height(6.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The choice widgets get the same MutableState the caller owns, so a selection
                    // made there is visible to anything else reading channelRefresh.
                    ChannelRefreshChoices(prefs, context, channelRefresh)
                }
                Spacer(Modifier.height(14.dp))
                Text("TV guide", style = MaterialTheme.typography.titleSmall)
                Text(
                    "What is on television is wrong within the hour, so this one is " +
                        "measured in minutes.",
                    style = MaterialTheme.typography.labelSmall,
                    color = textMuted,
                )
                Spacer(Modifier.height(6.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    GuideRefreshChoices(prefs, context, guideRefresh)
                }

                Spacer(Modifier.height(14.dp))
                SettingsToggle(
                    title = "Refresh at start-up",
                    description = "Once the interval has passed, fetch behind what is " +
                        "already on screen. Nothing is ever waited for.",
                    checked = refreshOnStart.value,
                    onCheckedChange = {
                        refreshOnStart.value = it
                        prefs.refreshOnStart = it
                    },
                )
                SettingsToggle(
                    title = "Refresh in the background",
                    description = "Wake on the shorter of the two intervals and fetch " +
                        "while nobody is watching, so the next launch is instant. " +
                        "Wi-Fi or Ethernet only, and it does not wake a sleeping device.",
                    checked = backgroundRefresh.value,
                    onCheckedChange = {
                        backgroundRefresh.value = it
                        prefs.backgroundRefresh = it
                        GuideRefreshScheduler.arm(context)
                    },
                )
                Spacer(Modifier.height(12.dp))
                // Reading cacheToken.value here subscribes this composition to it, so bumping the
                // token recomposes and changes the remember key below.
                val cacheView = cacheToken.value
                // Cache ages are re-read whenever a refresh bumps the token or the active server changes.
                val caches = remember(cacheView, active.value?.id) {
                    // The first two entries are ages passed straight to describeAge, while the
                    // third is a timestamp that is turned into an age further down.
                    Triple(
                        repo.channelCacheAge(),
                        repo.guideCacheAge(),
                        prefs.lastBackgroundRefresh,
                    )
                }
                Text(
                    "Channel list: ${describeAge(caches.first)}   ·   " +
                        "Guide: ${describeAge(caches.second)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = textMuted,
                )
                // A value of zero or below means no background refresh is recorded, and the line
                // is hidden. For example, a value of 1_000_000 when the clock reads 1_600_000
                // shows describeAge(600_000).
                if (caches.third > 0) {
                    Text(
                        "Last background refresh: " +
                            describeAge(System.currentTimeMillis() - caches.third),
                        style = MaterialTheme.typography.labelSmall,
                        color = textMuted,
                    )
                }
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Button(
                        onClick = {
                            refreshing.value = true
                            refreshMessage.value = null
                            scope.launch { refreshGuideFromServer(repo, refreshing, cacheToken, refreshMessage) }
                        },
                        enabled = !refreshing.value,
                        modifier = Modifier.focusHighlight(CircleShape),
                    ) {
                        RefreshLabel(refreshing)
                    }
                    // Shown only while a message is set; null, which each tap resets it to, hides
                    // it.
                    refreshMessage.value?.let {
                        Text(
                            it,
                            style = MaterialTheme.typography.labelSmall,
                            color = textMuted,
                            modifier = Modifier.padding(start = 12.dp),
                        )
                    }
                }
    }
}
