package com.draviria.app.data

import android.content.Context
import android.content.Intent

import com.draviria.app.record.RecordingScheduler

import java.io.File

/**
 * Clears the app's data: scheduled recording alarms, the database, preferences, cached guide
 * files and persisted folder grants.
 *
 * Every step is best-effort and independent: one step failing does not stop the others.
 */
object FactoryReset {

    fun wipe(context: Context) {
        val appContext = context.applicationContext

        // Cancel the alarms of scheduled recordings before the database that lists them is wiped.
        val database = Database.get(appContext)
        runCatching {
            for (recording in database.listScheduled()) {
                RecordingScheduler.cancel(appContext, recording.id)
            }
        }
        runCatching { database.wipe() }
        runCatching { Prefs.get(appContext).factoryReset() }
        runCatching {
            File(appContext.filesDir, "guide").listFiles()?.forEach { it.delete() }
        }

        // Release persisted URI grants, such as picked folders.
        runCatching {
            val resolver = appContext.contentResolver
            // Each release has its own runCatching, so one failure does not skip the remaining
            // grants.
            for (grant in resolver.persistedUriPermissions) {
                runCatching {
                    resolver.releasePersistableUriPermission(
                        grant.uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
            }
        }
    }

    /**
     * Start the app from scratch and end the current process.
     */
    fun restart(context: Context) {
        val appContext = context.applicationContext
        val launch = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
        if (launch != null) {
            // NEW_TASK is needed when starting from an application context. CLEAR_TASK removes the
            // old activities.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            runCatching { appContext.startActivity(launch) }
        }
        // The process exits even if no launch intent was found or the start failed. Nothing held
        // in memory survives into the restarted app.
        Runtime.getRuntime().exit(0)
    }
}
