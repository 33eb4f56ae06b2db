package com.draviria.app.data

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Periodically refreshes the store in the background. Arms a repeating [AlarmManager] alarm
 *  that re-syncs the catalogs and EPG, only on an unmetered network so it can't burn the
 *  user's mobile data. Re-armed on boot by [RefreshReceiver]. Guide frequency follows
 *  [Prefs.guideRefreshMinutes]; content follows [Prefs.channelRefreshHours]. */
object GuideRefreshScheduler {

    private const val ACTION = "com.draviria.app.REFRESH_STORE"
    private const val FLOOR_MINUTES = 15
    /** Upper bound on a background sync so it can't hold the broadcast open indefinitely. */
    private const val BUDGET_MS = 90_000L
    /**
     * SupervisorJob keeps one failed sync from cancelling the scope for later alarms.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** (Re)arms the repeating refresh from current prefs. Cancels it when background refresh is off. */
    fun arm(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pi = pending(context)
        val prefs = Prefs.get(context)
        // For example, a 30 min guide and 6 h content give min(30, 360) = 30 minutes, and a 5 min
        // guide is raised to 15.
        val minutes = intervalMinutes(prefs)
        if (!prefs.backgroundRefresh || minutes <= 0) {
            runCatching { am.cancel(pi) }
            return
        }
        val intervalMs = minutes * 60_000L
        // setInexactRepeating: the OS batches it with other work (no exact-alarm permission needed).
        runCatching { am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + intervalMs, intervalMs, pi) }
    }

    /** The shortest positive interval across guide + content, floored to FLOOR_MINUTES; 0 = nothing to refresh. */
    private fun intervalMinutes(prefs: Prefs): Int = listOfNotNull(
        prefs.guideRefreshMinutes.takeIf { it > 0 },
        prefs.channelRefreshHours.takeIf { it > 0 }?.times(60),
    ).minOrNull()?.coerceAtLeast(FLOOR_MINUTES) ?: 0

    private fun pending(context: Context): PendingIntent {
        val intent = Intent(context, RefreshReceiver::class.java).setAction(ACTION)
        // The request code and action are the same every time, so re-arming with
        // FLAG_UPDATE_CURRENT replaces the one alarm and cancel() finds it.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun unmetered(context: Context): Boolean {
        // A missing ConnectivityManager counts as unmetered, but no active network or capabilities
        // means the sync is skipped.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        val caps = runCatching { cm.getNetworkCapabilities(cm.activeNetwork) }.getOrNull() ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    /** Handles the scheduled alarm and BOOT_COMPLETED. */
    class RefreshReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Alarms do not survive a reboot, so boot only re-arms and does not sync.
            if (intent.action == Intent.ACTION_BOOT_COMPLETED) { arm(context); return }
            val app = context.applicationContext
            if (!Prefs.get(app).backgroundRefresh) return   // feature off: don't even start a sync
            if (!unmetered(app)) return   // content refresh is content download — keep it off mobile data
            val pending = goAsync()
            scope.launch {
                try {
                    // Bounded to a 24h re-sync.
                    withTimeoutOrNull(BUDGET_MS) { if (Repository.get(app).refreshStore(24, 24)) Prefs.get(app).lastBackgroundRefresh = System.currentTimeMillis() }
                } finally {
                    // This must run even on timeout or failure, or the broadcast is never
                    // released.
                    pending.finish()
                }
            }
        }
    }
}
