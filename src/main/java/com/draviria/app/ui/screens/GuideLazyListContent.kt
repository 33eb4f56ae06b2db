/*
 * Wraps guideLazyListContent as a LazyListScope builder, binding the channels, guide data, focus
 * requester, callbacks, picked state and a time formatter when it is built.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.draviria.app.portal.Channel
import com.draviria.app.portal.EpgEntry
import java.text.SimpleDateFormat

class GuideLazyListContent(
    private val items: List<Channel>,
    private val epgByChannel: Map<String, List<EpgEntry>>,
    private val focusRequester: FocusRequester,
    private val onPick: (Channel, EpgEntry) -> Unit,
    private val labelFor: (Int) -> String,
    private val pickedState: MutableState<Pair<Channel, EpgEntry>?>,
    private val onPlay: (Channel) -> Unit,
    private val timeFormat: SimpleDateFormat
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        // The receiving scope goes last, after the captured values, and every run of the builder
        // reuses the same SimpleDateFormat instance.
        guideLazyListContent(items, epgByChannel, focusRequester, onPick, labelFor, pickedState, onPlay, timeFormat, scope)
    }
}
