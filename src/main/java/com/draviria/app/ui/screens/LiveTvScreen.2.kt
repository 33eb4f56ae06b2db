package com.draviria.app.ui.screens

import android.content.Context
import com.draviria.app.data.Repository
import com.draviria.app.data.ScheduledRecording
import com.draviria.app.player.PlayableItem
import com.draviria.app.player.PlaybackQueue
import com.draviria.app.portal.Channel
import com.draviria.app.portal.EpgEntry
import com.draviria.app.record.RecordingScheduler
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.ranges.coerceAtLeast

// ---------- playback ----------

private fun playFromStart(context: Context, channel: Channel, entry: EpgEntry) {
    // The id pairs the channel with the programme start, so each catch-up play differs from the
    // live item's plain channel id. The start is passed in seconds.
    PlaybackQueue.playSingle(
        context,
        PlayableItem(
            id = "${channel.id}@${entry.startMillis}",
            name = channel.name,
            channel = entry.title,
            url = channel.cmd,
            isLive = true,
            hasArchive = channel.archive,
            startSeconds = entry.startMillis / 1000,
            epgTitle = entry.title,
            epgStart = entry.startMillis,
            epgStop = entry.stopMillis,
        ),
    )
}

// ---------- schedule ----------

/** Schedule a recording of the entry (starting no earlier than now) and return a confirmation text. */
private fun book(context: Context, channel: Channel, entry: EpgEntry): String {
    val repo = Repository.get(context)
    // A programme already running is recorded from now, so the booking, the shown start and the
    // duration all use this clamped start rather than the listed one.
    val start = maxOf(entry.startMillis, System.currentTimeMillis())
    RecordingScheduler.schedule(
        context,
        ScheduledRecording(
            serverId = repo.activeServerId,
            channelId = channel.id,
            channelName = channel.name,
            streamUrl = channel.cmd,
            programme = entry.title,
            startMillis = start,
            stopMillis = entry.stopMillis,
        ),
    )
    val time = SimpleDateFormat("HH:mm", Locale.getDefault())
    // Counts from the clamped start, truncated to whole minutes and never below 1. Booking a
    // 20:00–21:30 entry at 20:45 shows 45 min; under a minute left shows 1.
    val minutes = ((entry.stopMillis - start) / 60_000).coerceAtLeast(1)
    val net = RecordingScheduler.networkLabel(repo.prefs.recordNetwork)
    return "\"${entry.title}\" on ${channel.name}, ${time.format(Date(start))}–${time.format(Date(entry.stopMillis))} " +
        "($minutes min). Connection allowed: $net.\n\n" +
        "A scheduled recording opens its own stream, so on a line that permits only one " +
        "connection you will not be able to watch while it runs. Manage bookings under Settings."
}

// ---------- shared pieces ----------

internal fun nowOn(epg: Map<String, List<EpgEntry>>, channelId: String): EpgEntry? {
    val now = System.currentTimeMillis()
    // Null when the channel has no guide data or no entry is live now.
    return epg[channelId]?.firstOrNull { it.isLiveAt(now) }
}

/** Build a queue item for a channel, resolving the genre name and current programme. */
internal fun Channel.toPlayable(
    groups: Map<String, String> = emptyMap(),
    now: EpgEntry? = null,
): com.draviria.app.player.PlayableItem =
    com.draviria.app.player.PlayableItem(
        id = id,
        name = name,
        channel = null,
        url = cmd,
        isLive = true,
        genre = groups[genreId],
        adult = adult,
        off = now?.title,
        hasArchive = archive,
        epgTitle = now?.title,
        epgStart = now?.startMillis ?: 0L,
        epgStop = now?.stopMillis ?: 0L,
    )
