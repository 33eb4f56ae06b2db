/*
 * Captures the context, the repository, the castToXtream function and twenty-three states for a
 * DisposableEffect body. When Compose runs the effect, invoke forwards all of them, plus the
 * scope, to playerActivityLambda23 and returns that function's DisposableEffectResult unchanged.
 */
package com.draviria.app.player

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.draviria.app.data.Repository

/**
 * The fields are star-projected states, so nothing can be written through them here without a
 * cast. playerActivityLambda23 handles the typed reads and writes.
 */
class PlayerActivityLambda23(
    val `$castToXtream`: Function1<*, *>,
    val `$channels`: MutableState<*>,
    val `$groups`: MutableState<*>,
    val `$selected`: MutableState<*>,
    val `$playerError`: MutableState<*>,
    val `$recordError`: MutableState<*>,
    val `$selectedCatchup`: MutableState<*>,
    val `$catchupStart`: MutableState<*>,
    val `$series`: MutableState<*>,
    val `$context`: Context,
    val `$listFocus`: State<*>,
    val `$wake`: State<*>,
    val `$repo`: Repository,
    val `$playingSeasonTitle`: MutableState<*>,
    val `$autoNext`: MutableState<*>,
    val `$nextItem`: MutableState<*>,
    val `$nextBlock`: MutableState<*>,
    val `$portalLive`: MutableState<*>,
    val `$focusTick`: MutableState<*>,
    val `$shouldStartFresh`: MutableState<*>,
    val `$idleFailCount`: MutableState<*>,
    val `$nowProgram`: MutableState<*>,
    val `$nextProgram`: MutableState<*>,
    val `$lastIndex`: MutableState<*>,
    val `$lastInfoAt`: MutableState<*>,
    val `$hls`: MutableState<*>,
) : Function1<DisposableEffectScope, DisposableEffectResult> {
  /**
   * The arguments are positional and mostly share the same erased type. Swapping two of them would
   * still compile but would wire the wrong state, so keep this order matched to
   * playerActivityLambda23's parameter list.
   */
  public override fun invoke(p1: DisposableEffectScope): DisposableEffectResult = playerActivityLambda23(`$castToXtream`,
      `$channels`, `$groups`, `$selected`, `$playerError`, `$recordError`, `$selectedCatchup`, `$catchupStart`,
      `$series`, `$context`, `$listFocus`, `$wake`, `$repo`, `$playingSeasonTitle`, `$autoNext`, `$nextItem`,
      `$nextBlock`, `$portalLive`, `$focusTick`, `$shouldStartFresh`, `$idleFailCount`, `$nowProgram`,
      `$nextProgram`, `$lastIndex`, `$lastInfoAt`, `$hls`, p1)
}
