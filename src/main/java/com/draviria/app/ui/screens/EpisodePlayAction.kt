/*
 * Stores one episode index so a no-argument call runs onPlayEpisode(index).
 */
package com.draviria.app.ui.screens

internal class EpisodePlayAction(
    private val onPlayEpisode: (Int) -> Unit,
    private val index: Int,
) : Function0<Unit> {
  override fun invoke() = onPlayEpisode.invoke(index)
}
