package com.draviria.app.record

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import com.draviria.app.R
import com.draviria.app.data.Repository
import com.draviria.app.data.ScheduledRecording

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Records one scheduled programme as a foreground service. The live link is
 * resolved through the [Repository], handed to [RecordingController], and
 * played muted through [RecordingDataSourceFactory] so the stream is captured.
 *
 * Recording stops at [ScheduledRecording.stopMillis] unless something ends
 * it sooner.
 *
 * Only one programme can be recorded at a time. A scheduled programme
 * starting while another recording is running is not recorded and is
 * reported as failed.
 */
class ScheduledRecordingService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val handler = Handler(Looper.getMainLooper())

    // Touched only from the main thread: begin() and finish() run there.
    private var player: ExoPlayer? = null
    private var entry: ScheduledRecording? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as a sticky restart can deliver, or a missing extra both give id 0, which
        // then goes through begin like any other id.
        val id = intent?.getLongExtra(EXTRA_ID, 0L) ?: 0L
        when (intent?.action) {
            ACTION_STOP -> {
                // Only this booking's own stop ends the recording. Also safe when nothing is being
                // recorded: with entry null, finish writes no status and only stops the service.
                if (entry == null || entry?.id == id) finish("done", null)
                return START_NOT_STICKY
            }
            else -> begin(id)
        }
        return START_STICKY
    }

    private fun begin(id: Long) {
        val repo = Repository.get(this)
        val job = repo.db.getScheduled(id)
        if (job == null) {
            // A booking deleted before its alarm: startForegroundService still needs startForeground
            // before the service stops.
            if (entry == null) {
                createChannel()
                startForeground(NOTIFICATION_ID, build("Scheduled recording", "Cancelled"))
                stopForeground(true)
                stopSelf()
            }
            return
        }

        // Runs before either skip check because a service started with startForegroundService must
        // call startForeground promptly, even when it is about to finish at once.
        startForeground(job)

        // Checked after startForeground, so a skipped programme still briefly shows a notification.
        // A skipped booking is marked on its own row and leaves a recording that runs alone.
        val skipped = when {
            !RecordingScheduler.networkAllowed(this) -> "Skipped: the connection in use is not one you allow for recording."
            RecordingController.isActive -> "Skipped: another recording was already running."
            else -> null
        }
        if (skipped != null) {
            repo.db.setScheduledStatus(job.id, "failed", skipped)
            if (entry == null) { stopForeground(true); stopSelf() } else notifyProgress()
            return
        }
        entry = job

        // Marked "recording" before the link is resolved; if resolution fails, finish overwrites
        // this with "failed".
        repo.db.setScheduledStatus(job.id, "recording", null)

        scope.launch {
            // Any exception from liveLink is treated the same as a null link.
            val url = runCatching { withContext(Dispatchers.IO) { repo.liveLink(job.cmd, job.serverId) } }.getOrNull()
            // A stop or destroy while the link was resolved cancelled this run: it starts nothing.
            ensureActive()
            if (url == null) {
                finish("failed", "The portal would not open this channel at the scheduled time.")
                return@launch
            }
            if (RecordingController.start(this@ScheduledRecordingService, job.title.ifBlank { job.channelName }, url) == null) {
                finish("failed", RecordingController.status.value.message ?: "The recording could not be started.")
                return@launch
            }
            startPlayer(url)
            // The first tick runs right away, so a programme already past its stop time finishes
            // on the first pass.
            handler.post(tick)
        }
    }

    private fun startPlayer(url: String) {
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(20000)
            .setReadTimeoutMs(30000)
        val source = RecordingDataSourceFactory(DefaultDataSource.Factory(this, http))
        val exo = ExoPlayer.Builder(this, DefaultRenderersFactory(this).setEnableDecoderFallback(true))
            .setMediaSourceFactory(DefaultMediaSourceFactory(source))
            .build()
        exo.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                val scheduled = entry ?: return
                // Errors within the last 5 seconds before stopMillis end the recording instead of
                // reloading. With stopMillis at 20:00:00, an error at 19:59:56 finishes as "done".
                if (System.currentTimeMillis() < scheduled.stopMillis - 5_000) {
                    // Before the stop time, reload the same link instead of
                    // ending the recording early.
                    runCatching { exo.setMediaItem(MediaItem.fromUri(url)); exo.prepare(); exo.play() }
                } else {
                    finish("done", null)
                }
            }
        })
        exo.setMediaItem(MediaItem.fromUri(url))
        exo.prepare()
        exo.playWhenReady = true
        exo.volume = 0f   // recording, not listening
        player = exo
    }

    // Every five seconds: check the stop time and refresh the notification.
    private val tick = object : Runnable {
        override fun run() {
            val job = entry ?: return
            if (System.currentTimeMillis() >= job.stopMillis) {
                finish("done", null)
                return
            }
            notifyProgress()
            handler.postDelayed(this, 5_000)
        }
    }

    private fun finish(status: String, note: String?) {
        handler.removeCallbacks(tick)
        scope.coroutineContext.cancelChildren()
        // Release failures are ignored so that teardown and the status write still happen.
        runCatching { player?.release() }
        player = null
        RecordingController.stop()

        val job = entry
        if (job != null) {
            // Account by what was actually captured, not by the fact that the
            // programme started.
            val bytes = RecordingController.bytes
            // A "done" finish with nothing captured is recorded as "failed": an error after the
            // stop time or a tick at 0 bytes still counts as a failure. Explicit "failed" statuses
            // pass through unchanged.
            val finalStatus = if (status == "done" && bytes == 0L)
                "failed" else status
            // A caller's note always wins; otherwise the note reports the captured size, for
            // example "Saved" plus the formatted byte count.
            val finalNote = note ?: if (bytes > 0) "Saved ${formatSize(bytes)}" else "Nothing recorded"
            Repository.get(this).db.setScheduledStatus(job.id, finalStatus, finalNote)
        }
        entry = null
        stopForeground(true)
        stopSelf()
    }

    private fun startForeground(job: ScheduledRecording) {
        createChannel()
        val notification = build(job.title.ifBlank { job.channelName }, "Starting…")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The overload that takes a foreground service type exists only from Android Q.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun notifyProgress() {
        val job = entry ?: return
        val nm = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager ?: return
        nm.notify(
            NOTIFICATION_ID,
            build(job.title.ifBlank { job.channelName }, "Recording ${job.channelName} · ${formatSize(RecordingController.bytes)}"),
        )
    }

    private fun build(title: String, text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_record)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

    private fun createChannel() {
        // Notification channels exist only from Android O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager ?: return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Scheduled recordings", NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun onDestroy() {
        // Release the player, and end a link still being resolved, if the service goes away
        // mid-recording.
        handler.removeCallbacks(tick)
        scope.cancel()
        runCatching { player?.release() }
        player = null
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "scheduled_recording"
        /**
         * The same id is used for the foreground notification and the progress updates, so each
         * update replaces the notification in place.
         */
        private const val NOTIFICATION_ID = 4712
        private const val EXTRA_ID = "id"
        private const val ACTION_START = "com.draviria.app.record.SCHED_START"
        private const val ACTION_STOP = "com.draviria.app.record.SCHED_STOP"

        fun start(context: Context, id: Long) {
            val intent = Intent(context, ScheduledRecordingService::class.java)
                .setAction(ACTION_START).putExtra(EXTRA_ID, id)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context, id: Long) {
            runCatching {
                // startService can throw while the app is in the background; a stop request that
                // cannot be delivered is dropped.
                context.startService(
                    Intent(context, ScheduledRecordingService::class.java)
                        .setAction(ACTION_STOP).putExtra(EXTRA_ID, id)
                )
            }
        }
    }
}
