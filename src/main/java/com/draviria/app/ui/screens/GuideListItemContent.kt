/*
 * Renders one guide row per entry, handing each row the shared time, callbacks and playable bound.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.draviria.app.portal.EpgEntry

class GuideListItemContent(
    private val items: List<EpgEntry>,
    private val now: Long,
    private val onRecord: Function1<EpgEntry, Unit>,
    private val onPlayFromStart: Function1<EpgEntry, Unit>,
    private val playableFrom: Long,
    private val landOn: Int,
    private val placedDelegate: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val e = items[index]
        // Only the row at landOn lands, and only until GuideRow's callback sets the shared placed
        // flag, so after that no row lands on later recompositions.
        val land = !guideListPlaced(placedDelegate) && index == landOn
        GuideRow(e, now, onRecord, onPlayFromStart, playableFrom, land) {
            setGuideListPlaced(placedDelegate, true)
        }
    }
}
