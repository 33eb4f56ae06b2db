/*
 * Captures the panel's visibility, channel lists, groups, search and EPG state, recordings, error
 * states, the repository and a DisposableEffectScope. It is therefore created inside a running
 * effect. Each invoke with an int index passes everything to playerActivityLambda26, appending the
 * index last, and returns that call's result untyped. The object keeps no state of its own.
 */
package com.draviria.app.player

import android.content.Context
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.draviria.app.data.Repository

/**
 * The fields are star-projected, so their value types are fixed only by playerActivityLambda26's
 * parameters.
 */
public class PlayerActivityLambda26(
  val `$visible`: MutableState<*>,
  val `$allChannels`: MutableState<*>,
  val `$channels`: MutableState<*>,
  val `$groups`: MutableState<*>,
  val `$selectedGroup`: MutableState<*>,
  val `$query`: MutableState<*>,
  val `$focusTick`: MutableState<*>,
  val `$contentTab`: MutableState<*>,
  val `$context`: Context,
  val `$favourites`: State<*>,
  val `$recents`: State<*>,
  val `$repo`: Repository,
  val `$nowProgram`: MutableState<*>,
  val `$nextProgram`: MutableState<*>,
  val `$portalLive`: MutableState<*>,
  val `$catchupStart`: MutableState<*>,
  val `$selected`: MutableState<*>,
  val `$selectedCatchup`: MutableState<*>,
  val `$displayTitle`: MutableState<*>,
  val `$epgText`: MutableState<*>,
  val `$recordings`: MutableState<*>,
  val `$archiveDays`: MutableState<*>,
  val `$playerError`: MutableState<*>,
  val `$recordError`: MutableState<*>,
  val `$effectScope`: DisposableEffectScope,
  val `$series`: MutableState<*>,
) : Function1<Int, Any?> {
  /**
   * The index is the only per-call input, and the Any? result passes through without a cast.
   */
  public override operator fun invoke(index: Int): Any? {
    // The fields are copied into locals first, while visible and archiveDays are read straight
    // from this.
    val allChannels = this.`$allChannels`
    val channels = this.`$channels`
    val groups = this.`$groups`
    val selectedGroup = this.`$selectedGroup`
    val query = this.`$query`
    val focusTick = this.`$focusTick`
    val contentTab = this.`$contentTab`
    val context = this.`$context`
    val favourites = this.`$favourites`
    val recents = this.`$recents`
    val repo = this.`$repo`
    val nowProgram = this.`$nowProgram`
    val nextProgram = this.`$nextProgram`
    val portalLive = this.`$portalLive`
    val catchupStart = this.`$catchupStart`
    val selected = this.`$selected`
    val selectedCatchup = this.`$selectedCatchup`
    val displayTitle = this.`$displayTitle`
    val epgText = this.`$epgText`
    val recordings = this.`$recordings`
    val playerError = this.`$playerError`
    val recordError = this.`$recordError`
    val effectScope = this.`$effectScope`
    val series = this.`$series`
    // The order is positional: visible first, archiveDays between recordings and playerError, and
    // effectScope before series, with index last. A misplaced state of the same type would compile
    // silently.
    return playerActivityLambda26(this@PlayerActivityLambda26.`$visible`, allChannels, channels,
        groups, selectedGroup, query, focusTick, contentTab, context, favourites, recents, repo,
        nowProgram, nextProgram, portalLive, catchupStart, selected, selectedCatchup,
        displayTitle, epgText, recordings, this@PlayerActivityLambda26.`$archiveDays`, playerError, recordError,
        effectScope, series, index)
  }
}
