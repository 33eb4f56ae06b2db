/*
 * Mirrors the active player's state into Compose state and drives recovery when playback fails or
 * ends. Recovery mostly works by writing shared state (bumping reloadTokenState, moving
 * timeshiftStartState, or setting stateState to Failed) for other code to observe; only the soft
 * re-prepare and the audio guard act on exo directly. Errors and endings share a budget of six
 * live reloads, with up to two soft re-prepares between reloads. An error more than 120 s after
 * the last one resets the reload count; an ending more than 120 s after the last one resets all
 * three live counters. Position and duration reads go through activePlayerRefState, so they follow
 * whichever player is active.
 */
package com.draviria.app.player

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.media3.cast.CastPlayer
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.google.android.gms.cast.framework.CastContext
import com.draviria.app.cast.CastCompatibility
import com.draviria.app.data.Repository

/**
 * The Player.Listener that reacts to track changes, track selection changes,
 * playback errors and playback state changes of the active player.
 */
internal class PlayerListener(
    private val tracksState: MutableState<Tracks>,
    private val exo: ExoPlayer,
    private val castPlayer: CastPlayer?,
    private val lastErrorAtState: MutableState<Long>,
    private val liveRetriesState: MutableState<Int>,
    private val timeshiftStartState: MutableState<Long?>,
    private val itemsState: MutableState<List<PlayableItem>>,
    private val indexState: MutableState<Int>,
    private val usingCastNowState: MutableState<Boolean>,
    private val castContext: CastContext?,
    private val castProblemState: MutableState<CastProblem?>,
    private val reloadTokenState: MutableState<Int>,
    private val activePlayerRefState: State<Player>,
    private val landOnMillisState: MutableState<Long?>,
    private val stateState: MutableState<PlaybackState>,
    private val onExit: () -> Unit,
    private val repo: Repository,
    private val context: Context,
    private val currentRefState: State<PlayableItem>,
    private val castAnywayState: MutableState<Boolean>,
    private val playLocallyState: MutableState<Boolean>,
    private val liveSoftRetriesState: MutableState<Int>,
    private val liveCyclesState: MutableState<Int>,
    private val lastEndedAtState: MutableState<Long>,
    private val landingNoteState: MutableState<String?>,
    private val liveAddressState: MutableState<Pair<String, String>?>,
    private val controlsActiveState: MutableState<Boolean>,
    private val seekTargetState: MutableState<Long?>,
    private val currentUrlState: MutableState<String?>,
) : Player.Listener {
    /** Whether the active player means to play, for the Play/Pause button. */
    val playWhenReady = mutableStateOf(true)

    /** The stream's window length in ms (negative while unknown), for the diagnostics line. */
    val windowMs = mutableLongStateOf(C.TIME_UNSET)

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // Copied on every change, whatever its reason, so the button shows the player's own value.
        this.playWhenReady.value = playWhenReady
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        // Taken from the active player rather than the timeline, so an unknown duration leaves
        // C.TIME_UNSET here.
        windowMs.longValue = activePlayerRefState.value.duration
    }

    override fun onTracksChanged(newTracks: Tracks) {
        tracksState.value = newTracks
    }

    /** Audio must never end up switched off: undo a disabled audio type or an empty audio override. */
    override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {
        // Audio counts as off in two ways: the whole type disabled, or an audio override that
        // selects no tracks.
        val disabled = C.TRACK_TYPE_AUDIO in parameters.disabledTrackTypes
        val anyEmptyAudioOverride = parameters.overrides.values.any {
            it.mediaTrackGroup.type == C.TRACK_TYPE_AUDIO && it.trackIndices.isEmpty()
        }
        if (disabled || anyEmptyAudioOverride) {
            // Clears every audio override, valid ones included. The rebuilt parameters pass both
            // checks, so any callback this triggers makes no further change.
            exo.trackSelectionParameters = parameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .build()
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        val now = SystemClock.elapsedRealtime()
        // Example: last error at 10 000 ms and now 140 000 ms is a 130 000 ms gap, over 120 000,
        // so the retry count restarts at zero. A first error, with the stored value still 0, never
        // resets it.
        if (lastErrorAtState.value > 0 && now - lastErrorAtState.value > 120_000L) liveRetriesState.value = 0
        lastErrorAtState.value = now

        // Epoch seconds. The explicit timeshift start wins over the item's archive start; null
        // means plain live.
        val startSecs = timeshiftStartState.value ?: itemsState.value[indexState.value].archiveStartSeconds

        // When casting, don't use the live retry budget; report a cast-specific problem instead.
        if (usingCastNowState.value && castPlayer != null) {
            castProblemState.value = CastProblem(
                CastCompatibility.explainFailure(castDeviceName(castContext), error.errorCodeName),
                false,
            )
            // Returns before touching retries or the reload token, so a cast failure neither uses
            // nor triggers live reloads.
            return
        }

        // Plain live with budget left: bump the reload token and use one of the six retries.
        if (itemsState.value[indexState.value].live && startSecs == null && liveRetriesState.value < 6) {
            liveRetriesState.value += 1
            reloadTokenState.value++
        } else if (itemsState.value[indexState.value].live && startSecs != null && liveRetriesState.value < 6) {
            // Timeshifted live stream failed: if it had been playing for a while,
            // continue from where it stopped; otherwise reload.
            liveRetriesState.value += 1
            // If reading the position throws, 0 is used, which leads to a reload.
            val playedSecs = runCatching { activePlayerRefState.value.currentPosition }.getOrDefault(0L)
            // The position is in ms, so this branch needs more than 5 s of playback.
            if (playedSecs > 5000) {
                // Example: start 1000 s plus 12 500 ms played gives (1 000 000 + 12 500) / 1000 =
                // 1012 s. Integer division drops the last 500 ms.
                timeshiftStartState.value = (startSecs * 1000 + playedSecs) / 1000
                landOnMillisState.value = null
            } else {
                // It failed within 5 s, so the same start is reloaded.
                reloadTokenState.value++
            }
        } else {
            // Reached for items that are not live, and for live items once the six retries are
            // spent.
            stateState.value = PlaybackState.Failed(explainPlaybackFailure(error))
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            // Live items keep their count on READY. Within this listener, their retries reset only
            // after a 120 s quiet spell.
            if (!itemsState.value[indexState.value].live) liveRetriesState.value = 0
        } else if (playbackState == Player.STATE_ENDED) {
            // For ordinary playback this advances the playlist; for a live channel
            // it reconnects, but only a limited number of times.
            val item = itemsState.value[indexState.value]
            val startSecs = timeshiftStartState.value ?: item.archiveStartSeconds
            // Timeshifted live ended: pick a new start and return, without counting a cycle or
            // using a retry.
            if (item.live && startSecs != null) {
                val elapsed = runCatching { activePlayerRefState.value.currentPosition }.getOrDefault(0L)
                // The epoch ms of the point reached, since startSecs is in epoch seconds.
                val newStartEpochMs = startSecs * 1000L + elapsed
                // Keep timeshifting from the reached point only if it is still well behind
                // the present and enough was played; otherwise go back to live.
                val farFromNow = System.currentTimeMillis() - newStartEpochMs >= 30_000
                val farEnough = elapsed > 30_000
                if (farFromNow && farEnough) {
                    timeshiftStartState.value = newStartEpochMs / 1000
                    landOnMillisState.value = null
                } else {
                    // This returns to live only if the item has no archive start, because the
                    // start falls back to that value.
                    timeshiftStartState.value = null
                    landOnMillisState.value = null
                }
                return
            }
            if (!item.live) {
                // A finished on-demand item has its saved resume point cleared before moving on or
                // exiting.
                item.resumeKey?.let { repo.clearResume(it) }
                if (indexState.value < itemsState.value.lastIndex) {
                    // Hands over the shared state holders with index + 1 as the target.
                    goTo(
                        context, currentRefState, activePlayerRefState, repo, castAnywayState, playLocallyState,
                        castProblemState, liveRetriesState, liveSoftRetriesState, liveCyclesState, lastEndedAtState,
                        timeshiftStartState, landOnMillisState, landingNoteState, liveAddressState,
                        controlsActiveState, seekTargetState, indexState, indexState.value + 1
                    )
                } else {
                    // The last item ended, so the player closes.
                    onExit()
                }
                return
            }
            val now = SystemClock.elapsedRealtime()
            // Endings more than 120 s apart reset all three counters, so a channel that runs long
            // between drops starts afresh.
            if (lastEndedAtState.value > 0 && now - lastEndedAtState.value > 120_000L) {
                liveRetriesState.value = 0; liveSoftRetriesState.value = 0; liveCyclesState.value = 0
            }
            lastEndedAtState.value = now
            // Counts every live ending that gets this far; the count appears in the failure
            // message.
            liveCyclesState.value += 1

            // A positive duration means finite content rather than a continuous live stream.
            val dur = runCatching { exo.duration }.getOrDefault(-1L)
            // Read from exo directly. A throw gives -1 and C.TIME_UNSET is negative, so both count
            // as continuous.
            val isFiniteContent = dur > 0L
            val liveMediaUrl = currentUrlState.value
            // The soft path needs local playback, a known URL, a continuous stream and fewer than
            // two soft retries.
            if (!usingCastNowState.value && liveMediaUrl != null && !isFiniteContent && liveSoftRetriesState.value < 2) {
                // Soft recovery: re-prepare the stream without recreating the player.
                liveSoftRetriesState.value += 1
                // The second argument is true only for a live item with neither a timeshift start
                // nor an archive start.
                exo.setMediaItem(localMediaItem(liveMediaUrl, itemsState.value[indexState.value].live && timeshiftStartState.value == null && itemsState.value[indexState.value].archiveStartSeconds == null))
                exo.prepare()
                // Set after prepare so playback starts again even if playWhenReady had been
                // cleared.
                exo.playWhenReady = true
            } else if (liveRetriesState.value < 6) {
                // A hard reload gives back both soft retries.
                liveSoftRetriesState.value = 0
                liveRetriesState.value += 1
                reloadTokenState.value++
            } else {
                // All six reloads are spent within the quiet window, so playback gives up and
                // shows the cycle count.
                stateState.value = PlaybackState.Failed(
                    "This channel keeps stopping after a few seconds (${liveCyclesState.value} times so far). " +
                        "The portal is handing out a short, finite clip rather than a continuous live stream — usually " +
                        "because the account already has its one allowed connection open somewhere else. Close any " +
                        "other player using this line, then try again."
                )
            }
        }
    }
}
