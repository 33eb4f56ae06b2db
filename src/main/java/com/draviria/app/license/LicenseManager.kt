package com.draviria.app.license

import android.content.Context
import com.draviria.app.R
import com.draviria.app.data.Prefs
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Checks the licence key with the licence server (its address is the string resource
 * license_server_url). The server's last answer for an active licence is kept as the local key, so
 * a device that cannot reach the server keeps working for [GRACE_DAYS] after the last good check.
 */
object LicenseManager {
    private const val GRACE_DAYS = 7
    private const val DAY_MS = 86_400_000L

    /** How long a good answer is trusted before the server is asked again. */
    private const val RECHECK_MS = DAY_MS

    private val http = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()

    private fun stateOf(answer: JSONObject, fromCache: Boolean, graceDaysLeft: Int? = null): LicenseState {
        val status = answer.optString("status", "Invalid")
        return LicenseState(
            valid = status.equals("Active", ignoreCase = true),
            status = status,
            message = answer.optString("message").ifBlank { if (status.equals("Active", true)) "Licence active" else "Licence $status" },
            registeredName = answer.optString("registeredname").ifBlank { null },
            productName = answer.optString("productname").ifBlank { null },
            nextDueDate = answer.optString("nextduedate").ifBlank { null },
            fromCache = fromCache,
            graceDaysLeft = graceDaysLeft,
        )
    }

    private fun refused(prefs: Prefs, status: String, message: String): LicenseState {
        prefs.licenseStatus = status
        prefs.licenseMessage = message
        return LicenseState(valid = false, status = status, message = message)
    }

    /**
     * Verifies [key] for this device. Without [force], a good answer younger than a day is reused.
     * A clock set back before the last check refuses until it is right again.
     */
    suspend fun verify(context: Context, key: String, force: Boolean): LicenseState = withContext(Dispatchers.IO) {
        val prefs = Prefs.get(context)
        val now = System.currentTimeMillis()
        if (now < prefs.licenseClockGuard) {
            return@withContext refused(prefs, "Clock", "The device clock is behind the last licence check. Set the correct date and time.")
        }
        prefs.licenseClockGuard = now
        if (key.isBlank()) return@withContext refused(prefs, "Invalid", "Enter a licence key")
        val cached = prefs.licenseLocalKey?.takeIf { key == prefs.licenseKey }?.let { runCatching { JSONObject(it) }.getOrNull() }
        if (!force && cached != null && now - prefs.licenseLastCheck < RECHECK_MS) return@withContext stateOf(cached, fromCache = true)

        val answer = try {
            val body = FormBody.Builder().add("licensekey", key).add("deviceid", prefs.deviceId(context)).build()
            val request = Request.Builder().url(context.getString(R.string.license_server_url)).post(body).build()
            http.newCall(request).execute().use { r -> JSONObject(r.body?.string().orEmpty()) }
        } catch (e: Exception) {
            // The server can't be reached: the last good answer serves until the grace period ends.
            val left = GRACE_DAYS - ((now - prefs.licenseLastCheck) / DAY_MS).toInt()
            if (cached != null && left > 0) return@withContext stateOf(cached, fromCache = true, graceDaysLeft = left)
            return@withContext refused(prefs, "Unreachable", "The licence server could not be reached.")
        }
        val state = stateOf(answer, fromCache = false)
        prefs.licenseKey = key
        prefs.licenseStatus = state.status
        prefs.licenseMessage = state.message
        prefs.licenseLastCheck = now
        prefs.licenseLocalKey = if (state.valid) answer.toString() else null
        state
    }
}
