/*
 * Stores its season in the shared restingOn state each time the item gains focus.
 */
package com.draviria.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.draviria.app.portal.PortalItem

internal class SeasonFocusListener(
    private val season: PortalItem,
    private val restingOn: MutableState<PortalItem?>,
) :
    (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        // Losing focus leaves the stored value unchanged.
        if (it.isFocused) {
            restingOn.value = season
        }
    }
}
