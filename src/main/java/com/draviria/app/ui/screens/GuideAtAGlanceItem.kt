/*
 * Builds one row of the at-a-glance guide from the channel list, programme lists keyed by channel
 * id and a shared moment state. For a given index it finds the programme covering the moment and
 * the one after it, and shows both through GuideAtAGlanceCardContent inside a FocusCard.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.draviria.app.portal.Channel
import com.draviria.app.portal.EpgEntry
import com.draviria.app.ui.FocusCard

import java.text.SimpleDateFormat

/**
 * One channel row of the at-a-glance guide: the programme airing at the chosen moment
 * and the one that follows it.
 */
internal class GuideAtAGlanceItem(
    private val items: List<Channel>,
    private val guide: Map<String, List<EpgEntry>>,
    private val requester: FocusRequester,
    private val onPick: (EpgEntry?, Channel) -> Unit,
    private val onPlay: (Channel) -> Unit,
    private val moment: MutableState<Long>,
    private val logoOf: (String?) -> String?,
    private val clock: SimpleDateFormat,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val ch = items[index]
        val programmes = guide[ch.id].orEmpty()
        // Reading moment.value here makes the row recompose when the moment changes; the match is
        // half-open, so 20:00–21:00 covers 20:00 but not 21:00, and the first match in list order
        // wins.
        val at = programmes.firstOrNull { moment.value.let { now -> it.startMillis <= now && now < it.stopMillis } }
        // With no current programme, the search starts from the moment itself; the first entry in
        // list order at or past that point is taken.
        val next = programmes.firstOrNull { it.startMillis >= (at?.stopMillis ?: moment.value) }
        // Only the first row carries the requester, so requesting focus lands on the top row.
        val itemMod = Modifier.fillMaxWidth().then(if (index == 0) Modifier.focusRequester(requester) else Modifier)
        // A click opens the airing programme when one exists and plays the channel otherwise; a
        // long click always plays.
        val onClick = remember(at, onPick, ch, onPlay) { { if (at != null) onPick(at, ch) else onPlay(ch) } }
        val onLongClick = remember(onPlay, ch) { { onPlay(ch) } }
        FocusCard(
            onClick = onClick,
            modifier = itemMod,
            onLongClick = onLongClick,
            cornerRadius = 8,
            content = { focused ->
                GuideAtAGlanceCardContent(
                    clock = clock,
                    logoOf = logoOf,
                    channel = ch,
                    at = at,
                    next = next,
                )(focused)
            },
        )
    }
}
