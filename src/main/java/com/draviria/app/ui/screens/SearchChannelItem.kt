/*
 * Renders the channel at a grid index as a full-width focus card, and rebuilds its click handler
 * only when the context or the channel changes.
 */
package com.draviria.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.draviria.app.portal.Channel
import com.draviria.app.ui.FocusCard

internal class SearchChannelItem(
    private val items: List<Channel>,
    private val context: Context,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws here, so the grid must only pass indices below items.size.
        val channel = items[index]
        FocusCard(remember(context, channel) { SearchChannelClick(context, channel) }, Modifier.fillMaxWidth(),
            content = SearchChannelContent(channel))
    }
}
