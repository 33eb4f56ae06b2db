/*
 * Holds the values captured for a DisposableEffect body: the context, the player, the castToXtream
 * function, two read-only states and the repository. Invoking it hands them to
 * playerActivityLambda22.
 */
package com.draviria.app.player

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import com.draviria.app.data.Repository

class PlayerActivityLambda22(
    val `$context`: Context,
    val `$player`: ExoPlayer,
    val `$castToXtream`: Function1<*, *>,
    val `$wake`: State<*>,
    val `$gotoLive`: State<*>,
    val `$repo`: Repository,
) : Function1<DisposableEffectScope, DisposableEffectResult> {
  /**
   * The captured values go in declaration order, with the effect scope last. Compose disposes the
   * returned result when the effect leaves composition or restarts.
   */
  public override fun invoke(p1: DisposableEffectScope): DisposableEffectResult = playerActivityLambda22(`$context`,
      `$player`, `$castToXtream`, `$wake`, `$gotoLive`, `$repo`, p1)
}
