package com.draviria.app.record

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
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
import com.draviria.app.MainActivity
import com.draviria.app.R

/**
 * Foreground service that keeps an active recording alive in the background. While running it shows
 * an ongoing notification (with a Stop action and a progress line) and stops itself as soon as the
 * capture is no longer active.
 *
 * The service follows the capture rather than owning it: the capture lives in [RecordingController];
 * this service only keeps the app in the foreground and shows the notification.
 */
class RecordingService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private var title: String = ""

    private val refresh = object : Runnable {
        override fun run() {
            // Polling is how the service follows the capture: once RecordingController reports
            // inactive, the next tick tears the service down.
            if (!RecordingController.isActive) { stopEverything(); return }
            notifyProgress(RecordingController.bytes)
            handler.postDelayed(this, 3_000)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // A missing or blank title becomes "Recording".
                title = intent?.getStringExtra(EXTRA_TITLE)?.ifBlank { "Recording" } ?: "Recording"
                createChannel()
                // ContextCompat.startForegroundService requires startForeground soon after the
                // start. The first notification shows the capture's current byte count.
                startForegroundCompat(buildNotification(RecordingController.bytes))
                // Drop any pending refresh first so a repeated START keeps one 3-second polling
                // chain instead of stacking a second one.
                handler.removeCallbacks(refresh)
                handler.postDelayed(refresh, 3_000)
                return START_STICKY
            }
            ACTION_STOP -> { if (RecordingController.isActive) RecordingController.stop(); stopEverything() }
        }
        // A null intent or an unknown action ends here without entering the foreground.
        return START_NOT_STICKY
    }

    private fun stopEverything() {
        handler.removeCallbacks(refresh)
        stopForegroundCompat()
        stopSelf()
    }

    /**
     * Removing the callback keeps refresh from running after the service is destroyed.
     */
    override fun onDestroy() { handler.removeCallbacks(refresh); super.onDestroy() }

    // ---- notification ----

    private fun createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left untouched.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Recording", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Shown while a stream is being recorded"
            }
        )
    }

    private fun buildNotification(bytes: Long): Notification {
        val openPi = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stopIntent = Intent(this, RecordingService::class.java).setAction(ACTION_STOP)
        val stopPi = PendingIntent.getService(
            this, 1, stopIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_record)
            .setContentTitle("Recording · Stream Player")
            .setContentText("$title · ${formatSize(bytes)}")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openPi)
            .addAction(0, "Stop", stopPi)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun notifyProgress(bytes: Long) {
        runCatching {
            val nm = getSystemService(NotificationManager::class.java) ?: return
            // This uses the foreground notification's id, so the ongoing notification is updated
            // in place.
            nm.notify(NOTIFICATION_ID, buildNotification(bytes))
        }
    }

    private fun startForegroundCompat(notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q a foreground service type must be passed here.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun stopForegroundCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE)
        else @Suppress("DEPRECATION") stopForeground(true)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_START = "com.draviria.app.record.START"
        const val ACTION_STOP = "com.draviria.app.record.STOP"
        const val EXTRA_TITLE = "title"
        private const val CHANNEL_ID = "recording"
        private const val NOTIFICATION_ID = 4711

        /** Starts the service in the foreground as the recording begins. */
        fun start(context: Context, title: String) {
            val i = Intent(context, RecordingService::class.java)
                .setAction(ACTION_START).putExtra(EXTRA_TITLE, title)
            ContextCompat.startForegroundService(context, i)
        }

        /** Stop the capture, then best-effort close the service. Stopping the capture is independent of
         *  the service, so a refused service start cannot leave a recording running. */
        fun stop(context: Context) {
            RecordingController.stop()
            // startService can throw when the app may not start services from the background. The
            // capture is already stopped by then, so the failure is ignored.
            runCatching {
                context.startService(Intent(context, RecordingService::class.java).setAction(ACTION_STOP))
            }
        }
    }
}
