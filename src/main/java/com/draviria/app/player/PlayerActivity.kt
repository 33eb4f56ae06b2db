/*
 * Plays PlayableItems handed over through PlaybackQueue, on a local ExoPlayer or, while a Cast
 * device is reported and chosen, on a CastPlayer. PlayerScreen keeps all playback state in
 * remembered MutableStates and shares them by reference with PlayerListener, goTo and the recents
 * and panel helpers. Any move to another item goes through goTo, which stores the resume point and
 * clears retry, timeshift and cast choices before changing the index. A LaunchedEffect keyed on
 * the index, a reload token, the timeshift start and the cast choice resolves the address through
 * the repository's client and loads it on the main thread. ChannelPanel and ChannelGuideItem let
 * the viewer pick a channel or play a past programme from its start.
 */
package com.draviria.app.player

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.cast.CastPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.draviria.app.cast.CastCompatibility
import com.draviria.app.cast.CastManager
import com.draviria.app.cast.CastSupport
import com.draviria.app.data.Repository
import com.draviria.app.data.ResumeEntry
import com.draviria.app.portal.EpgEntry
import com.draviria.app.record.RecordingController
import com.draviria.app.record.RecordingDataSourceFactory
import com.draviria.app.record.RecordingService
import com.draviria.app.ui.CastButton
import com.draviria.app.ui.theme.accent
import com.draviria.app.ui.theme.colorScheme
import com.draviria.app.ui.theme.danger
import com.draviria.app.ui.theme.focusHighlight
import com.draviria.app.ui.theme.surface1
import com.draviria.app.ui.theme.textMuted
import com.google.android.gms.cast.framework.CastContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import java.util.Date
import kotlin.collections.IndexedValue

/**
 * Plays [PlaybackQueue]'s items from its start index: live channels, catch-up and films or
 * episodes, with zapping, the channel panel, the recents strip and recording of what plays.
 */
class PlayerActivity : ComponentActivity() {
    /**
     * Null until PlayerScreen registers its handler, so key events arriving before then go
     * straight to the default dispatch.
     */
    private var keyHandler: ((KeyEvent) -> Boolean)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen stays on for as long as this window is shown, whether the stream plays or is
        // paused.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val items = PlaybackQueue.items
        // An empty queue has no item to index, so the activity closes before any player is built;
        // PlayerScreen reads items[startIndex] on its first composition.
        if (items.isEmpty()) { finish(); return }
        setContent {
            MaterialTheme(colorScheme = colorScheme) {
                // startIndex is not checked here, so it must lie within items, or the first lookup
                // in PlayerScreen throws.
                PlayerScreen(items, PlaybackQueue.startIndex, onExit = { finish() }, onRegisterKeyHandler = { keyHandler = it })
            }
        }
    }

    /**
     * The registered handler sees each key first. Only when it returns false, or none is
     * registered yet, does the normal dispatch run, including Compose focus movement and
     * BackHandler.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        keyHandler?.invoke(event) == true || super.dispatchKeyEvent(event)
}

/** A channel watched lately, shown in the recents strip. */
internal data class RecentChannel(val id: String, val title: String, val cmd: String, val logo: String?)

/**
 * Marked live, so the player offers channel zapping and the Channels button for it, and
 * storeResume never saves a position for it.
 */
internal fun RecentChannel.toPlayable() = PlayableItem(id = id, title = title, cmd = cmd, live = true, poster = logo)

/** What a failed stream means for the viewer. */
internal fun explainPlaybackFailure(error: PlaybackException): String = when (error.errorCode) {
    /**
     * Codes are grouped by what the viewer can do about them. Only this case shows the underlying
     * cause, and it falls back to "HTTP error" when the cause has no message.
     */
    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> "The provider refused this stream (${error.cause?.message ?: "HTTP error"})."
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
        "The stream could not be reached. Check the connection and try again."
    PlaybackException.ERROR_CODE_DECODING_FAILED, PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
    PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> "This device cannot decode this stream's format."
    PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED, PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ->
        "The stream's format was not understood."
    else -> "Playback failed (${error.errorCodeName})."
}

/** The Cast device being cast to, as CastManager follows it. */
internal fun castDeviceName(@Suppress("UNUSED_PARAMETER") castContext: CastContext?): String? = CastManager.castingTo.value

/** A media item for [url]; a plain live stream starts at its live edge. */
internal fun localMediaItem(url: String, live: Boolean): MediaItem = MediaItem.Builder().setUri(url)
    .apply { if (".m3u8" in url.substringBefore('?').lowercase()) setMimeType(MimeTypes.APPLICATION_M3U8) }
    .apply { if (live) setLiveConfiguration(MediaItem.LiveConfiguration.Builder().setTargetOffsetMs(3_000).build()) }
    .build()

/** Keeps where a film or episode was left, so it resumes there; a live channel has no resume point. */
internal fun storeResume(currentRef: State<PlayableItem>, activePlayerRef: State<Player>, repo: Repository) {
    val item = currentRef.value
    // Items without a resumeKey never get a resume point, whatever their kind.
    val key = item.resumeKey ?: return
    if (item.live) return
    val player = activePlayerRef.value
    // Any exception while reading the player turns into 0, which the check below treats as nothing
    // to store.
    val position = runCatching { player.currentPosition }.getOrDefault(0L)
    val duration = runCatching { player.duration }.getOrDefault(0L)
    // Unknown durations in media3 are negative, so they also skip the save. Any point stored
    // earlier for this key stays as it is.
    if (position <= 0L || duration <= 0L) return
    // Tagged with the active server id; besides position and duration, the entry carries what is
    // needed to list and replay the item.
    repo.db.saveResume(ResumeEntry(repo.activeServerId, key, item.title, item.subtitle, item.poster, item.cmd,
        item.episode, position, duration, item.adult))
}

/** Moves to item [newIndex]: the current one's resume point is kept and the retry and cast state start afresh. */
internal fun goTo(
    context: Context,
    currentRef: State<PlayableItem>,
    activePlayerRef: State<Player>,
    repo: Repository,
    castAnyway: MutableState<Boolean>,
    playLocally: MutableState<Boolean>,
    castProblem: MutableState<CastProblem?>,
    liveRetries: MutableState<Int>,
    liveSoftRetries: MutableState<Int>,
    liveCycles: MutableState<Int>,
    lastEndedAt: MutableState<Long>,
    timeshiftStart: MutableState<Long?>,
    landOnMillis: MutableState<Long?>,
    landingNote: MutableState<String?>,
    liveAddress: MutableState<Pair<String, String>?>,
    controlsActive: MutableState<Boolean>,
    seekTarget: MutableState<Long?>,
    indexState: MutableState<Int>,
    newIndex: Int,
) {
    // Runs first, while currentRef and activePlayerRef still describe the item being left.
    storeResume(currentRef, activePlayerRef, repo)
    // Cast choices apply to one item only, so the next item is offered to the Cast device afresh
    // instead of inheriting Play here or Cast anyway.
    castAnyway.value = false; playLocally.value = false; castProblem.value = null
    // Retry counters restart so one stream's failures are not counted against the next.
    liveRetries.value = 0; liveSoftRetries.value = 0; liveCycles.value = 0; lastEndedAt.value = 0
    // Clearing timeshiftStart makes the next item start from its own archiveStartSeconds, or at
    // the live edge. The cached live address, landing position and note all belong to the old
    // item.
    timeshiftStart.value = null; landOnMillis.value = null; landingNote.value = null; liveAddress.value = null
    // Each move brings the controls back.
    seekTarget.value = null; controlsActive.value = true
    // Set last because the index is a key of PlayerScreen's loading effect, which then reads the
    // states cleared above.
    indexState.value = newIndex
}

/** The channel's own id: a catch-up item's id is "<channel id>@<start millis>". */
internal val PlayableItem.channelId get() = id.substringBefore('@')

/** The address to play [item] from, optionally from [startSeconds] (catch-up) on. */
private suspend fun resolve(repo: Repository, item: PlayableItem, startSeconds: Long?, knownLive: String?): String {
    // A recording on this device plays as it is.
    if (item.cmd.startsWith("file:")) return item.cmd
    val client = repo.activeClient()
    // Films and episodes go through the VOD link with their episode, lookup ids and group; the
    // start argument does not apply to them.
    if (!item.live) return client.createVodLink(item.cmd, item.episode, item.lookupIds, item.group)
    // A live item with no start second plays at the live edge.
    if (startSeconds == null) return client.createLiveLink(item.cmd)
    // Catch-up length is in seconds, taken from the programme's bounds. For example, 20:00 to
    // 21:30 gives 5400. Missing or reversed bounds fall back to one hour.
    val length = if (item.programmeStopMillis > item.programmeStartMillis) (item.programmeStopMillis - item.programmeStartMillis) / 1000 else 3600
    // knownLive is the last live address resolved for this same cmd. A null link becomes the
    // exception whose message the loading effect shows as the failure.
    return client.createArchiveLink(item.cmd, item.channelId, startSeconds, length, ArrayList(), knownLive)
        ?: throw IllegalStateException("Catch-up is not available for this programme.")
}

/**
 * These read and write wrappers add no logic; the panel's states behave the same when used through
 * value directly.
 */
internal fun MutableState<String?>.readGroup() = value
internal fun MutableState<String?>.writeGroup(group: String?) { value = group }
internal fun MutableState<IndexedValue<PlayableItem>?>.readGuideFor() = value
internal fun MutableState<IndexedValue<PlayableItem>?>.writeGuideFor(open: IndexedValue<PlayableItem>?) { value = open }
internal fun MutableState<Int>.readDayOffset() = value
internal fun MutableState<Int>.writeDayOffset(offset: Int) { value = offset }

/**
 * Only -1, 0 and 1 are named. Other offsets are added to today's calendar date, and Calendar.add
 * rolls over month and year ends, so offset 3 on 30 December formats 2 January.
 */
internal fun dayLabel(format: SimpleDateFormat, offset: Int): String = when (offset) {
    -1 -> "Yesterday"
    0 -> "Today"
    1 -> "Tomorrow"
    else -> format.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }.time)
}

@Composable
internal fun GroupChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) }, modifier = Modifier.focusHighlight(CircleShape))
}

@Composable
internal fun GuideTag(onClick: () -> Unit) {
    Text("Guide", color = accent, style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 4.dp))
}

@Composable
private fun RecentTile(recent: RecentChannel, isCurrent: Boolean, onClick: () -> Unit) {
    Text(recent.title, color = if (isCurrent) accent else Color.White, maxLines = 1,
        modifier = Modifier.padding(4.dp).focusHighlight(RoundedCornerShape(8.dp)).background(surface1, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp))
}

@Composable
private fun ClearRecentTile(onClear: () -> Unit) {
    Text("Clear", color = textMuted, modifier = Modifier.padding(4.dp).focusHighlight(RoundedCornerShape(8.dp))
        .clickable(onClick = onClear).padding(horizontal = 12.dp, vertical = 8.dp))
}

/**
 * The three aspect glyphs name the mode now in use. Tracks reads "Audio" because its button only
 * cycles audio tracks.
 */
private fun Glyph.label(): String = when (this) {
    Glyph.Play -> "▶ Play"; Glyph.Pause -> "❚❚ Pause"; Glyph.Record -> "● Record"; Glyph.StopRecording -> "■ Stop recording"
    Glyph.GoLive -> "Go live"; Glyph.Restart -> "⟲ Restart"; Glyph.Channels -> "☰ Channels"; Glyph.Fit -> "Fit"
    Glyph.Zoom -> "Zoom"; Glyph.Stretch -> "Stretch"; Glyph.Tracks -> "Audio"; Glyph.Back -> "« 10 s"; Glyph.Forward -> "10 s »"
}

@Composable
private fun PlayerScreen(initial: List<PlayableItem>, startIndex: Int, onExit: () -> Unit, onRegisterKeyHandler: (((KeyEvent) -> Boolean)?) -> Unit) {
    val context = LocalContext.current
    val repo = remember { Repository.get(context) }
    // A mutable holder because Go live, playing a past programme and appending a recent channel
    // replace the list; initial is only read once.
    val items = remember { mutableStateOf(initial) }
    val indexState = remember { mutableIntStateOf(startIndex) }
    // Read on every composition, so indexState must always lie within items.value or this throws.
    val current = items.value[indexState.intValue]
    // Lets callbacks built once (the listener, the key handler, remembered lambdas) read the item
    // from the latest composition instead of the one they were made in.
    val currentRef = rememberUpdatedState(current)
    // One ExoPlayer for the screen's lifetime. Its HTTP source follows redirects between http and
    // https, and every read passes through RecordingDataSourceFactory wrapped around the default
    // source.
    val exo = remember {
        val http = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(RecordingDataSourceFactory(DefaultDataSource.Factory(context, http))))
            .build()
    }
    // With no cast context, castPlayer is null and usingCastNow can never become true.
    val castContext = remember { CastManager.context(context) }
    val castPlayer = remember { castContext?.let { CastPlayer(it) } }
    val playLocally = remember { mutableStateOf(false) }
    val castAnyway = remember { mutableStateOf(false) }
    val castProblem = remember { mutableStateOf<CastProblem?>(null) }
    val castingTo by CastManager.castingTo.collectAsState()
    val usingCastNow = remember { mutableStateOf(false) }
    // Recomputed on every composition: casting needs a cast player, a device reported by
    // CastManager, and no Play here choice. When the effect switches to local play, it sets
    // playLocally at the same time, so this line keeps agreeing with it.
    usingCastNow.value = castPlayer != null && castingTo != null && !playLocally.value
    // The !! is only reached when usingCastNow is true, which requires castPlayer to exist.
    val activePlayerRef = rememberUpdatedState<Player>(if (usingCastNow.value) castPlayer!! else exo)

    val tracks = remember { mutableStateOf(Tracks.EMPTY) }
    val lastErrorAt = remember { mutableLongStateOf(0L) }
    val liveRetries = remember { mutableIntStateOf(0) }
    val liveSoftRetries = remember { mutableIntStateOf(0) }
    val liveCycles = remember { mutableIntStateOf(0) }
    val lastEndedAt = remember { mutableLongStateOf(0L) }
    // Catch-up start in seconds that overrides the item's own archiveStartSeconds; null leaves the
    // choice to the item.
    val timeshiftStart = remember { mutableStateOf<Long?>(null) }
    // Position in milliseconds to land on after loading; it takes precedence over a stored resume
    // point.
    val landOnMillis = remember { mutableStateOf<Long?>(null) }
    val landingNote = remember { mutableStateOf<String?>(null) }
    // Pairs a cmd with its resolved live address, and is reused only while the cmd matches the
    // item being loaded.
    val liveAddress = remember { mutableStateOf<Pair<String, String>?>(null) }
    val controlsActive = remember { mutableStateOf(true) }
    val seekTarget = remember { mutableStateOf<Long?>(null) }
    // Also the address a recording starts from; it becomes null when resolving fails.
    val currentUrl = remember { mutableStateOf<String?>(null) }
    // Incrementing it reruns the loading effect without changing the item, for Try again, Restart
    // and Go live.
    val reloadToken = remember { mutableIntStateOf(0) }
    val state = remember { mutableStateOf<PlaybackState>(PlaybackState.Resolving) }
    // 0 is fit, 1 zoom, 2 stretch, as the resize mapping and the aspect glyph below read it; the
    // value is stored in prefs.
    val aspect = remember { mutableIntStateOf(repo.prefs.aspectMode) }
    // While true, the key handler passes every key on, so the panel's own focus navigation gets
    // the D-pad.
    val panelOpen = remember { mutableStateOf(false) }
    val recents = remember { mutableStateOf<List<RecentChannel>>(emptyList()) }
    val recording by RecordingController.status.collectAsState()

    // Binds all the shared states to goTo. RecentChannelItem calls goTo directly with the same
    // state objects.
    fun go(newIndex: Int) = goTo(context, currentRef, activePlayerRef, repo, castAnyway, playLocally, castProblem, liveRetries,
        liveSoftRetries, liveCycles, lastEndedAt, timeshiftStart, landOnMillis, landingNote, liveAddress, controlsActive,
        seekTarget, indexState, newIndex)

    // Built once and holding the same state objects, so whatever it writes shows up in this
    // composition.
    val listener = remember {
        PlayerListener(tracks, exo, castPlayer, lastErrorAt, liveRetries, timeshiftStart, items, indexState, usingCastNow,
            castContext, castProblem, reloadToken, activePlayerRef, landOnMillis, state, onExit, repo, context, currentRef,
            castAnyway, playLocally, liveSoftRetries, liveCycles, lastEndedAt, landingNote, liveAddress, controlsActive,
            seekTarget, currentUrl)
    }
    // Keyed on the active player: when casting starts or stops, the old effect is disposed with
    // that player and the listener is added to the new one.
    DisposableEffect(activePlayerRef.value) {
        activePlayerRef.value.addListener(listener)
        PlayerListenerDisposable(activePlayerRef.value, listener)
    }
    // exo is remembered without keys, so this disposal runs only when the screen leaves
    // composition.
    DisposableEffect(exo) { PlayerReleaseDisposable(context, exo, onRegisterKeyHandler, currentRef, activePlayerRef, repo) }
    // Without a cast player the effect still needs a DisposableEffectResult, hence the no-op.
    DisposableEffect(castPlayer) { if (castPlayer != null) CastPlayerDisposable(castPlayer) else NoOpDisposable() }

    // Resolve and play the current item whenever it changes, is reloaded or moves in time.
    LaunchedEffect(indexState.intValue, reloadToken.intValue, timeshiftStart.value, usingCastNow.value) {
        // Read from the list at run time, so an entry replaced just before a token bump (Go live,
        // play from guide) is the one loaded.
        val item = items.value[indexState.intValue]
        state.value = PlaybackState.Resolving
        // A timeshift start wins over the item's own catch-up start; when both are null, the live
        // edge is played.
        val start = timeshiftStart.value ?: item.archiveStartSeconds
        val url = try {
            // The cached live address is only passed on for the same cmd; resolve uses it only for
            // catch-up.
            resolve(repo, item, start, liveAddress.value?.takeIf { it.first == item.cmd }?.second)
        } catch (e: Exception) {
            // The effect ends here. The player keeps whatever it had, the overlay shows the
            // exception's message, and Record gets no address.
            currentUrl.value = null
            state.value = PlaybackState.Failed(e.message ?: "This item could not be opened.")
            return@LaunchedEffect
        }
        // Only a live-edge load caches its address and marks the channel watched and last;
        // catch-up leaves the recents alone.
        if (item.live && start == null) {
            liveAddress.value = item.cmd to url
            // With no active server, nothing is noted.
            repo.activeServer.value?.let { repo.prefs.noteChannelWatched(it.id, item.channelId); repo.prefs.setLastChannel(it.id, item.channelId) }
        }
        currentUrl.value = url
        // A film or episode resumes where it was left when the setting allows it.
        val resumeAt = landOnMillis.value ?: item.resumeKey?.takeIf { !item.live && repo.prefs.resumePlayback }
            ?.let { repo.resumeFor(it)?.takeIf { r -> !r.finished }?.positionMs }
        // The player is only ever touched on the main thread.
        withContext(Dispatchers.Main) {
            // A format a Cast device can't play is explained first; it plays here unless cast anyway.
            if (usingCastNow.value && !castAnyway.value && CastCompatibility.classify(url) == CastSupport.UNSUPPORTED) {
                // true lets the dialog offer Cast anyway next to Play here.
                castProblem.value = CastProblem(CastCompatibility.explainUnsupported(url, castingTo), true)
                // playLocally keeps the next composition's usingCastNow false too. That flips one
                // of this effect's keys, so the effect is relaunched and loads the address again
                // on the local player.
                playLocally.value = true
                // Cleared now so the rest of this block picks exo.
                usingCastNow.value = false
            }
            // Same rule as activePlayerRef, decided from the value possibly just changed above.
            val player = if (usingCastNow.value) castPlayer!! else exo
            // The cast player takes over: the picture stops here.
            if (player !== exo) exo.stop()
            // The cast receiver gets a bare item with the title for its display. Locally, the live
            // configuration is applied only to a live-edge load, so catch-up plays as a plain
            // seekable item.
            player.setMediaItem(if (usingCastNow.value) MediaItem.Builder().setUri(url)
                .setMediaMetadata(MediaMetadata.Builder().setTitle(item.title).build()).build()
                else localMediaItem(url, item.live && start == null))
            player.prepare()
            // The seek follows prepare, and a resume point of 0 or less starts from the beginning.
            if (resumeAt != null && resumeAt > 0) player.seekTo(resumeAt)
            player.playWhenReady = true
        }
        // Ready means the item was handed to the player, not that frames are showing.
        state.value = PlaybackState.Ready
        val sid = repo.activeServerId
        // If the channel list cannot be read, the map is empty and every recent id is dropped
        // below.
        val channels = runCatching { repo.channels() }.getOrDefault(emptyList()).associateBy { it.id }
        // Keeps the stored order of recent ids and drops those no longer in the channel list.
        recents.value = repo.prefs.recentChannels(sid).mapNotNull { id -> channels[id]?.let { RecentChannel(it.id, it.name, it.cmd, repo.logoUrl(it.logo)) } }
    }

    // Held in updated state so the handler registered once always calls the lambda from the latest
    // composition, with the current go.
    val keys = rememberUpdatedState { event: KeyEvent ->
        if (event.action != KeyEvent.ACTION_DOWN || panelOpen.value) false
        else when (event.keyCode) {
            // Moves back only on a live item and not before the first one. Returning false, for
            // example DPAD_UP at index 0, lets the key move focus instead.
            KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_DPAD_UP ->
                (currentRef.value.live && indexState.intValue > 0).also { if (it) go(indexState.intValue - 1) }
            KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_DPAD_DOWN ->
                (currentRef.value.live && indexState.intValue < items.value.lastIndex).also { if (it) go(indexState.intValue + 1) }
            // MENU opens the channel panel and is consumed.
            KeyEvent.KEYCODE_MENU -> { panelOpen.value = true; true }
            else -> false
        }
    }
    // Registered once; the wrapper reads keys.value on each event, so it never goes stale.
    LaunchedEffect(Unit) { onRegisterKeyHandler { keys.value(it) } }
    // Back closes the panel first and only leaves the player when no panel is open.
    BackHandler { if (panelOpen.value) panelOpen.value = false else onExit() }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The factory runs once with exo. update reruns on recomposition, detaching the view while
        // casting and applying the aspect mode.
        AndroidView(
            factory = { PlayerView(it).apply { useController = false; player = exo } },
            update = { view ->
                view.player = if (usingCastNow.value) null else exo
                view.resizeMode = when (aspect.intValue) {
                    1 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    2 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                    else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Color(0xAA000000)).padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(current.title, style = MaterialTheme.typography.titleMedium, color = Color.White, modifier = Modifier.weight(1f))
                CastButton(Modifier.size(40.dp))
            }
            (current.programmeTitle ?: current.nowPlaying)?.let { Text(it, color = textMuted) }
            // Read from prefs on each composition; the value is not observed, so a change shows
            // only after a recomposition.
            if (repo.prefs.showStreamInfo) {
                // A negative window means unknown; otherwise it shows whole seconds, so 95_400 ms
                // reads 95 s.
                val window = listener.windowMs.longValue.takeIf { it >= 0 }?.let { "${it / 1000} s" } ?: "unknown"
                Text("Window: $window · Restarts: ${liveRetries.intValue}", color = textMuted)
            }
            recording.message?.let { Text(it, color = accent) }
            val glyphs = buildList {
                // Mirrors the listener's playWhenReady, so the button offers the opposite action.
                add(if (listener.playWhenReady.value) Glyph.Pause else Glyph.Play)
                add(if (recording.active) Glyph.StopRecording else Glyph.Record)
                // Go live appears only while a live channel plays from a past start.
                if (current.live && (timeshiftStart.value ?: current.archiveStartSeconds) != null) add(Glyph.GoLive)
                // Restart is offered for films and episodes and for catch-up items, but not for a
                // channel at its live edge.
                if (!current.live || current.archiveStartSeconds != null) add(Glyph.Restart)
                if (current.live) add(Glyph.Channels)
                // coerceIn keeps a stored value outside 0..2 from indexing past the list.
                add(listOf(Glyph.Fit, Glyph.Zoom, Glyph.Stretch)[aspect.intValue.coerceIn(0, 2)])
                add(Glyph.Tracks); add(Glyph.Back); add(Glyph.Forward)
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(glyphs.size) { i ->
                    val glyph = glyphs[i]
                    TextButton(modifier = Modifier.focusHighlight(CircleShape), onClick = {
                        val player = activePlayerRef.value
                        when (glyph) {
                            Glyph.Play -> player.play()
                            Glyph.Pause -> player.pause()
                            // The recording service starts only when RecordingController.start
                            // returns non-null; the programme title names the recording when there
                            // is one.
                            Glyph.Record -> if (RecordingController.start(context, current.programmeTitle ?: current.title, currentUrl.value) != null)
                                RecordingService.start(context, current.title)
                            Glyph.StopRecording -> RecordingService.stop(context)
                            // Clears the timeshift and strips the programme fields from the list
                            // entry. The token bump reloads even when timeshiftStart was already
                            // null and the start came from the item itself.
                            Glyph.GoLive -> { timeshiftStart.value = null; items.value = items.value.toMutableList().also {
                                it[indexState.intValue] = current.copy(archiveStartSeconds = null, programmeTitle = null,
                                    programmeStartMillis = 0L, programmeStopMillis = 0L) }; reloadToken.intValue++ }
                            // For a live catch-up item, the reload plays the programme from its
                            // start again; for anything else, the player seeks to 0.
                            Glyph.Restart -> if (current.live) reloadToken.intValue++ else player.seekTo(0)
                            Glyph.Channels -> panelOpen.value = true
                            // Cycles 0, 1, 2, 0 and stores the new mode at once.
                            Glyph.Fit, Glyph.Zoom, Glyph.Stretch -> { aspect.intValue = (aspect.intValue + 1) % 3; repo.prefs.aspectMode = aspect.intValue }
                            Glyph.Tracks -> {
                                // Audio groups come from the tracks the listener stored.
                                val audio = tracks.value.groups.filter { it.type == androidx.media3.common.C.TRACK_TYPE_AUDIO }
                                // Picks the group after the selected one, wrapping around: with
                                // three groups and the second selected, the next is 2; with the
                                // third, 0. With none selected, -1 + 1 gives the first. With no
                                // audio, next is null.
                                val next = (audio.indexOfFirst { it.isSelected } + 1).takeIf { audio.isNotEmpty() }?.rem(audio.size)
                                // The override selects track 0 of the chosen group, and it is
                                // always applied to exo, even while casting.
                                if (next != null) exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
                                    .setOverrideForType(androidx.media3.common.TrackSelectionOverride(audio[next].mediaTrackGroup, 0)).build()
                            }
                            // Back is clamped at 0; Forward passes the sum to seekTo as it is.
                            Glyph.Back -> player.seekTo((player.currentPosition - 10_000).coerceAtLeast(0))
                            Glyph.Forward -> player.seekTo(player.currentPosition + 10_000)
                        }
                    }) { Text(glyph.label(), color = Color.White) }
                }
            }
            // The strip and its Clear tile appear only when there are recent channels.
            if (recents.value.isNotEmpty()) {
                val stripState = rememberLazyListState()
                // Runs again whenever the played channel or the strip's contents change.
                LaunchedEffect(current.id, recents.value) { scrollStripToCurrent(recents, current, stripState) }
                LazyRow(state = stripState) {
                    items(recents.value.size) { i ->
                        RecentChannelItem(i, recents.value, current, currentRef, activePlayerRef, repo, context, controlsActive, items,
                            castAnyway, playLocally, castProblem, liveRetries, liveSoftRetries, liveCycles, lastEndedAt, timeshiftStart,
                            landOnMillis, landingNote, liveAddress, controlsActive, seekTarget, indexState)
                    }
                    // The Clear tile always comes last in the strip.
                    item { ClearRecentItem(repo, recents) }
                }
            }
        }
        // A channel pick plays through go and closes the panel. A past programme replaces that
        // channel's entry with a catch-up copy, so a start of 1_700_000_000_000 ms becomes
        // 1_700_000_000 s.
        if (panelOpen.value) ChannelPanel(items, indexState.intValue, repo, onPick = { go(it); panelOpen.value = false },
            onPlayFrom = { index, entry ->
                val channel = items.value[index]
                items.value = items.value.toMutableList().also {
                    it[index] = channel.copy(archiveStartSeconds = entry.startMillis / 1000, programmeTitle = entry.title,
                        programmeStartMillis = entry.startMillis, programmeStopMillis = entry.stopMillis)
                }
                go(index); reloadToken.intValue++
                panelOpen.value = false
            })
        // Failed is the only state with an overlay; Resolving and Ready draw nothing here.
        when (val s = state.value) {
            is PlaybackState.Failed -> Column(Modifier.align(Alignment.Center).background(surface1).padding(24.dp).width(520.dp)) {
                Text(s.message, color = danger)
                if (repo.prefs.showStreamInfo) {
                    currentUrl.value?.let { Text(it, color = textMuted) }
                    // Read inside runCatching, so failing to get the client just hides the
                    // breakdown.
                    runCatching { repo.activeClient().lastResolveBreakdown }.getOrNull()?.takeIf { it.isNotBlank() }?.let { Text(it, color = textMuted) }
                }
                Row {
                    // Resets the restart count before reloading, so retries start over.
                    TextButton(onClick = { liveRetries.intValue = 0; reloadToken.intValue++ }) { Text("Try again") }
                    TextButton(onClick = onExit) { Text("Back") }
                }
            }
            else -> Unit
        }
        // Play here keeps the local player. Cast anyway skips the compatibility check and clears
        // playLocally, so usingCastNow can become true again. Dismissing keeps whatever the
        // loading effect set.
        castProblem.value?.let { problem ->
            AlertDialog(
                onDismissRequest = { castProblem.value = null },
                text = { Text(problem.message) },
                confirmButton = { TextButton(onClick = { playLocally.value = true; castProblem.value = null }) { Text("Play here") } },
                dismissButton = if (problem.offerCastAnyway) ({ TextButton(onClick = { castAnyway.value = true; playLocally.value = false; castProblem.value = null }) { Text("Cast anyway") } }) else null,
            )
        }
    }
}

/** The channel list beside the picture: group chips, the channels, and a channel's day guide. */
@Composable
private fun ChannelPanel(items: MutableState<List<PlayableItem>>, currentIndex: Int, repo: Repository, onPick: (Int) -> Unit,
                         onPlayFrom: (Int, EpgEntry) -> Unit) {
    // null stands for all channels.
    val group = remember { mutableStateOf<String?>(null) }
    val guideFor = remember { mutableStateOf<IndexedValue<PlayableItem>?>(null) }
    // Groups appear in the order first seen; items without a group appear only under all channels.
    val groups = items.value.mapNotNull { it.group }.distinct()
    // Rows keep their index into the full list, so a pick or a guide plays the right entry even
    // while filtered.
    val rows = items.value.withIndex().filter { group.readGroup() == null || it.value.group == group.readGroup() }
    val playingRow = remember { FocusRequester() }
    Row(Modifier.fillMaxHeight().background(Color(0xEE0E1116)).padding(12.dp)) {
        Column(Modifier.width(420.dp)) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                item { ChannelPanelAllGroup(group)(this) }
                items(groups.size) { GroupChipContent(groups, group)(this, it) }
            }
            LazyColumn(Modifier.fillMaxHeight()) {
                items(rows.size) { ChannelRowContent(rows, currentIndex, playingRow, { iv -> onPick(iv.index) }, guideFor)(this, it) }
            }
        }
        // A non-null guideFor opens the day guide for that row beside the list.
        guideFor.readGuideFor()?.let { open ->
            val dayOffset = remember(open.index) { mutableIntStateOf(0) }
            // Two weeks either side of today, as the Live TV day guide offers.
            val archiveDays = 14
            // 29 day chips, from 14 days back to 14 days ahead.
            val days = (-archiveDays..archiveDays).toList()
            val dayName = remember { SimpleDateFormat("EEE d", Locale.getDefault()) }
            val hhmm = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
            val dayState = rememberLazyListState()
            val guide = remember(open.index) { mutableStateOf<List<EpgEntry>>(emptyList()) }
            // Reloads when the channel or the day changes; a failed load shows an empty guide.
            LaunchedEffect(open.index, dayOffset.intValue) {
                guide.value = runCatching { repo.guideForDay(open.value.channelId, dayOffset.intValue) }.getOrDefault(emptyList())
            }
            LaunchedEffect(open.index) { ChannelPanelDayScroll(archiveDays, dayState, dayOffset)(this) }
            val clock = System.currentTimeMillis()
            // The first programme on air now, or 0 when none is live or the guide is empty.
            val landOn = guide.value.indexOfFirst { it.isLiveAt(clock) }.coerceAtLeast(0)
            Column(Modifier.width(420.dp).padding(start = 12.dp)) {
                Text(open.value.title, style = MaterialTheme.typography.titleMedium)
                LazyRow(state = dayState, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(days.size) { ChannelDayItemContent(days, dayOffset, dayName)(this, it) }
                }
                LazyColumn(Modifier.weight(1f)) {
                    items(guide.value.size) {
                        // Each list slot remembers its own requester, but only the row at landOn
                        // attaches it.
                        ChannelGuideItem(guide.value, clock, landOn, remember { FocusRequester() }, onPlayFrom, open, guideFor, hhmm)(this, it)
                    }
                }
                // Clearing guideFor closes this column and returns to the channel list alone.
                TextButton(onClick = { guideFor.writeGuideFor(null) }) { ChannelPanelCloseLabel(guideFor)(this) }
            }
        }
    }
}

// One recent-channel tile in the recents strip; tapping it plays that channel.
@Composable
private fun LazyItemScope.RecentChannelItem(
    index: Int,
    channels: List<RecentChannel>,
    current: PlayableItem,
    currentRef: State<PlayableItem>,
    activePlayerRef: State<Player>,
    repo: Repository,
    context: Context,
    overlayVisible: MutableState<Boolean>,
    playables: MutableState<List<PlayableItem>>,
    castAnyway: MutableState<Boolean>,
    playLocally: MutableState<Boolean>,
    castProblem: MutableState<CastProblem?>,
    liveRetries: MutableState<Int>,
    liveSoftRetries: MutableState<Int>,
    liveCycles: MutableState<Int>,
    lastEndedAt: MutableState<Long>,
    timeshiftStart: MutableState<Long?>,
    landOnMillis: MutableState<Long?>,
    landingNote: MutableState<String?>,
    liveAddress: MutableState<Pair<String, String>?>,
    controlsActive: MutableState<Boolean>,
    seekTarget: MutableState<Long?>,
    indexState: MutableState<Int>,
) {
    // index must lie within channels, or this throws IndexOutOfBoundsException.
    val recent = channels[index]
    // The lambda is rebuilt only when one of these keys changes; the MutableState arguments come
    // from the composition that last built it.
    val onClick: () -> Unit = remember(recent, currentRef, activePlayerRef, repo, context) {
        {
            // In PlayerScreen this is the same state as controlsActive, so the controls are shown
            // before moving.
            overlayVisible.value = true
            // A recent channel missing from the playable list is appended and then played.
            val livePlayables = playables.value
            // Compares whole ids. A catch-up entry's id carries "@<start>", so a channel present
            // only as catch-up does not match and is appended as a live item.
            val pos = livePlayables.indexOfFirst { it.id == recent.id }
            if (pos >= 0) {
                goTo(
                    context, currentRef, activePlayerRef, repo,
                    castAnyway, playLocally, castProblem,
                    liveRetries, liveSoftRetries, liveCycles, lastEndedAt,
                    timeshiftStart, landOnMillis, landingNote, liveAddress,
                    controlsActive, seekTarget, indexState, pos,
                )
            } else {
                // Stored before goTo so the new item already exists at the index passed; with five
                // playables it lands at 4.
                val appended = playables.value + recent.toPlayable()
                playables.value = appended
                goTo(
                    context, currentRef, activePlayerRef, repo,
                    castAnyway, playLocally, castProblem,
                    liveRetries, liveSoftRetries, liveCycles, lastEndedAt,
                    timeshiftStart, landOnMillis, landingNote, liveAddress,
                    controlsActive, seekTarget, indexState, appended.lastIndex,
                )
            }
        }
    }
    // Compared with channelId, so the tile is also highlighted while a catch-up of that channel
    // plays.
    RecentTile(
        recent = recent,
        isCurrent = recent.id == current.channelId,
        onClick,
    )
}

// Clear tile in the recents strip: empties the stored recents of the active server
// (if any) and the strip itself.
@Composable
private fun LazyItemScope.ClearRecentItem(
    repo: Repository,
    recents: MutableState<List<RecentChannel>>,
) {
    ClearRecentTile(
        onClear = remember(repo) {
            {
                val sid = repo.activeServerId
                // An id of 0 stands for no active server, so no stored recents are cleared.
                if (sid != 0L) repo.prefs.clearRecentChannels(sid)
                // The strip is emptied even when no server is active.
                recents.value = emptyList()
            }
        },
    )
}

// Scrolls the recents strip to the channel being played, if it is in the strip.
private suspend fun scrollStripToCurrent(
    recents: MutableState<List<RecentChannel>>,
    current: PlayableItem,
    stripState: LazyListState,
) {
    // indexOfFirst gives -1 when the played channel is absent from the strip, so nothing scrolls.
    val target = recents.value.indexOfFirst { it.id == current.channelId }
    if (target < 0) return
    // Failures of the scroll are swallowed.
    runCatching { stripState.animateScrollToItem(target) }
}

/** One programme row of the channel guide list. */
private class ChannelGuideItem(
    private val items: List<EpgEntry>,
    private val clock: Long,
    private val landOn: Int,
    private val guideRow: FocusRequester,
    private val onPlayFrom: (Int, EpgEntry) -> Unit,
    private val open: IndexedValue<PlayableItem>,
    private val guideFor: MutableState<IndexedValue<PlayableItem>?>,
    private val hhmm: SimpleDateFormat,
) {
    /**
     * Draws the row for items[index]; index must lie within items, and the open channel's index
     * is passed to onPlayFrom.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val e = items[index]
        // A programme starting exactly at clock counts as started, so its row is playable and its
        // time uses the accent colour.
        val started = e.startMillis <= clock
        // Checked before started for the title colour and hint, so a live programme gets the
        // accent title and the On now text.
        val onNow = e.isLiveAt(clock)
        // Only the row at `landOn` carries the guide's focus requester.
        Row(
            Modifier.fillMaxWidth()
                .then(if (index == landOn) Modifier.focusRequester(guideRow) else Modifier)
                .focusHighlight(RoundedCornerShape(8.dp))
                .onPreviewKeyEvent {
                    // Only KeyDown is consumed, so the matching KeyUp passes on. As a preview
                    // handler, it runs before key handlers deeper in the focused chain.
                    if (it.type == KeyEventType.KeyDown && (it.key == Key.Back || it.key == Key.Escape)) {
                        guideFor.value = null
                        true // consume: close the guide
                    } else false
                }
                .clickable { if (started) onPlayFrom(open.index, e) }
                .padding(horizontal = 4.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Upcoming programmes get a grey start time instead of the accent colour.
            Text(hhmm.format(Date(e.startMillis)), Modifier.width(56.dp), if (started) accent else Color(0xFF6F8092), style = MaterialTheme.typography.labelMedium)
            Column(Modifier.weight(1f)) {
                // Three title colours: accent on air, white already started, grey-blue not yet
                // started.
                Text(e.title, maxLines = 2, overflow = TextOverflow.Ellipsis, color = if (onNow) accent else if (started) Color.White else Color(0xFF8FA1B2), style = MaterialTheme.typography.bodyLarge)
                Text(
                    when {
                        // The hint names what OK does; rows not yet started do nothing when
                        // clicked.
                        onNow -> "On now — OK starts it from the beginning"
                        started -> "OK plays it from the beginning"
                        else -> "Later today"
                    },
                    maxLines = 1, color = Color(0xFF6F8092), style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
