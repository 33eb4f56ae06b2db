/*
 * Binds one season to the selection callback, so invoking it reports that season.
 */
package com.draviria.app.ui.screens

import com.draviria.app.portal.PortalItem

private class SeasonClickAction(
    private val onSelectSeason: (PortalItem) -> Unit,
    private val season: PortalItem,
) : () -> Unit {
    override fun invoke() {
        onSelectSeason(season)
    }
}
