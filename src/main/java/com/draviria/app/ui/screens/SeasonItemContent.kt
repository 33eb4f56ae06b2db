/*
 * Renders one season entry of a lazy list by index. It reads the season from items and marks it
 * chosen when its id equals selectedSeason's id. A click passes that season to onSelectSeason.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.draviria.app.portal.PortalItem
import com.draviria.app.ui.FocusCard
import com.draviria.app.ui.theme.accent

/**
 * Season chip: a focusable card showing the season name, highlighted when it is the selected season.
 */
internal class SeasonItemContent(
    private val items: List<PortalItem>,
    private val onSelectSeason: (PortalItem) -> Unit,
    private val selectedSeason: PortalItem?,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    val opt = items[index]
    // Keyed on the callback and the season, so the click lambda is kept across recompositions and
    // rebuilt only when either changes.
    val on = remember(onSelectSeason, opt) { { onSelectSeason(opt) } }
    // A null selectedSeason gives false, so no chip is highlighted.
    val chosen = selectedSeason?.id == opt.id
    FocusCard(onClick = on, selected = chosen, cornerRadius = 20) { focused ->
      Text(
          opt.name,
          Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
          color = if (chosen) accent else MaterialTheme.colorScheme.onSurface,
          maxLines = 1,
          style = MaterialTheme.typography.labelLarge,
      )
    }
  }
}
