/*
 * Serves as the predicate for the day row's first() wait, which ends once the count is positive.
 */
package com.draviria.app.player

internal class ChannelPanelHasItems : suspend (Int) -> Boolean {
  public override suspend operator fun invoke(count: Int): Boolean = count > 0
}
