package com.draviria.app.record

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.draviria.app.data.Prefs
import com.draviria.app.data.Repository
import com.draviria.app.data.ScheduledRecording

/**
 * Arms scheduled recordings with exact alarms so they record even while the
 * app is closed, then hands over to [ScheduledRecordingService].
 *
 * Each recording gets two alarms: a start alarm and a safety stop alarm at its
 * end time.
 */
object RecordingScheduler {

    private const val ACTION_START = "com.draviria.app.RECORD_START"
    private const val ACTION_STOP = "com.draviria.app.RECORD_STOP"
    private const val EXTRA_ID = "scheduled_id"

    /** Save a new schedule (id assigned) and arm its alarms. */
    fun schedule(context: Context, entry: ScheduledRecording): ScheduledRecording {
        val saved = entry.copy(id = Repository.get(context).db.saveScheduled(entry))
        arm(context, saved)
        return saved
    }

    /** Drop a schedule's alarms and its row. */
    fun cancel(context: Context, id: Long) {
        alarms(context)?.let {
            // cancel() matches because the same request code, action and receiver are rebuilt
            // here.
            it.cancel(pendingIntent(context, id, ACTION_START))
            it.cancel(pendingIntent(context, id, ACTION_STOP))
        }
        // The row is deleted even when AlarmManager is unavailable.
        Repository.get(context).db.deleteScheduled(id)
    }

    /** Re-arm every future pending schedule. */
    fun rearmAll(context: Context) {
        val now = System.currentTimeMillis()
        Repository.get(context).db.listScheduled()
            .filter { it.isPending && it.stopMillis > now }
            .forEach { arm(context, it) }
    }

    private fun arm(context: Context, entry: ScheduledRecording) {
        val am = alarms(context) ?: return
        // Never arm a start in the past — fire essentially immediately instead.
        val startAt = maxOf(entry.startMillis, System.currentTimeMillis() + 1_000L)
        val start = pendingIntent(context, entry.id, ACTION_START)
        try {
            // canScheduleExactAlarms() exists only from API 31. Without that permission, the start
            // falls into a 60-second window instead.
            val canExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
            if (canExact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startAt, start)
            else am.setWindow(AlarmManager.RTC_WAKEUP, startAt, 60_000L, start)
        } catch (e: Throwable) {
            // Belt and braces: at worst start roughly on time, never crash.
            runCatching { am.set(AlarmManager.RTC_WAKEUP, startAt, start) }
        }
        // The stop alarm is only a safety net; never let a failure here take
        // down scheduling.
        runCatching {
            // Armed at stopMillis unchanged, even when the start was moved forward.
            am.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, entry.stopMillis, pendingIntent(context, entry.id, ACTION_STOP)
            )
        }
    }

    private fun alarms(context: Context): AlarmManager? =
        context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager

    private fun pendingIntent(context: Context, id: Long, action: String): PendingIntent {
        val intent = Intent(context, ScheduleReceiver::class.java)
            .setAction(action).putExtra(EXTRA_ID, id)
        // Start and stop need different request codes, or one PendingIntent would replace the
        // other. For example id 7 gives 7 and 1_000_007. FLAG_UPDATE_CURRENT refreshes the extras
        // when the same id is armed again.
        val requestCode = id.toInt() + if (action == ACTION_STOP) 1_000_000 else 0
        return PendingIntent.getBroadcast(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** True when the connection requirement set in Prefs is currently met. */
    fun networkAllowed(context: Context): Boolean {
        val pref = Prefs.get(context).recordNetwork
        if (pref == "any") return true
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true // can't tell — don't block the recording
        val caps = try {
            cm.getNetworkCapabilities(cm.activeNetwork)
        } catch (e: Throwable) {
            null
        } ?: return false // no connection at all
        val wifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        val cellular = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        return when (pref) {
            "wifi" -> wifi
            "mobile" -> wifi || cellular
            else -> true
        }
    }

    fun networkLabel(choice: String): String = when (choice) {
        "mobile" -> "Wi-Fi or mobile data"
        "any" -> "Any connection"
        else -> "Wi-Fi only"
    }

    /** Receives the alarms and starts/stops the recording service. */
    class ScheduleReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra reads as 0, which the next check treats as a request to re-arm
            // everything.
            val id = intent.getLongExtra(EXTRA_ID, 0L)
            if (id <= 0) {
                rearmAll(context) // no schedule id: re-arm everything
                return
            }
            when (intent.action) {
                // Any action other than ACTION_STOP starts the recording.
                ACTION_STOP -> ScheduledRecordingService.stop(context, id)
                else -> ScheduledRecordingService.start(context, id)
            }
        }
    }

    /** Re-arms all schedules after a reboot (alarms don't survive reboots). */
    class BootReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = rearmAll(context)
    }
}
