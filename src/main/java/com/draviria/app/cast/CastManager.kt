package com.draviria.app.cast

import android.content.Context
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide Google Cast integration, built to degrade gracefully.
 *
 * Cast requires Google Play Services. We gate on `GoogleApiAvailability` first
 * and still catch any Throwable from the resolve, so a device without it never
 * crashes — cast just stays unavailable there.
 *
 * Session state is mirrored into a StateFlow so Compose reacts to it.
 */
object CastManager {

    /** Set once, null if Cast is unavailable on this device. */
    @Volatile
    private var castContext: CastContext? = null

    /** Whether the one-time init has run (so it isn't retried on every call). */
    @Volatile
    private var initialised = false

    /**
     * Written by the SDK listener and by the public methods. Null means not casting.
     */
    private val _castingTo = MutableStateFlow<String?>(null)

    /** Friendly name of the currently connected Cast device, or null when not casting. */
    val castingTo: StateFlow<String?> = _castingTo.asStateFlow()

    private val sessionListener = object : SessionManagerListener<CastSession> {
        // publish falls back to "Chromecast" when the device has no name, so a live session never
        // reads as null.
        override fun onSessionStarted(session: CastSession, sessionId: String) = publish(session)
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) = publish(session)
        // Only an end or a failed start or resume clears the state.
        override fun onSessionEnded(session: CastSession, error: Int) {
            _castingTo.value = null
        }
        override fun onSessionStartFailed(session: CastSession, error: Int) {
            _castingTo.value = null
        }
        override fun onSessionResumeFailed(session: CastSession, error: Int) {
            _castingTo.value = null
        }
        // In-between callbacks leave the last name in place until an end or failure arrives.
        override fun onSessionEnding(session: CastSession) = Unit
        override fun onSessionResuming(session: CastSession, sessionId: String) = Unit
        override fun onSessionStarting(session: CastSession) = Unit
        override fun onSessionSuspended(session: CastSession, reason: Int) = Unit

        private fun publish(session: CastSession) {
            _castingTo.value = session.castDevice?.friendlyName ?: "Chromecast"
        }
    }

    /**
     * Lazily resolve the shared [CastContext], attaching the session listener
     * and seeding the current state. Returns null on devices without working
     * Google Play Services.
     */
    fun context(context: Context): CastContext? {
        // Unlocked fast path, which relies on @Volatile. The second check inside the lock stops
        // two threads both resolving.
        if (initialised) return castContext
        synchronized(this) {
            if (initialised) return castContext
            // Set before resolving, so an unavailable or throwing resolve is never retried, and
            // later calls return null.
            initialised = true
            // Any failure here just leaves Cast unavailable.
            val resolved: CastContext? = try {
                // The application context is used so the process-wide CastContext does not hold on
                // to an Activity.
                val app = context.applicationContext
                val gms = GoogleApiAvailability.getInstance()
                val result = gms.isGooglePlayServicesAvailable(app)
                if (result == ConnectionResult.SUCCESS) CastContext.getSharedInstance(app) else null
            } catch (_: Throwable) {
                null
            }
            castContext = resolved
            if (resolved != null) {
                runCatching {
                    val session = resolved.sessionManager.currentCastSession
                    // Seeded before the listener is attached, so a session already running at
                    // startup shows up.
                    _castingTo.value = session?.castDevice?.friendlyName
                    resolved.sessionManager.addSessionManagerListener(sessionListener, CastSession::class.java)
                }
            }
        }
        return castContext
    }

    /** True when the device supports Cast at all. */
    fun isAvailable(context: Context): Boolean = context(context) != null

    /** Re-read the current session from the SDK (e.g. on resume). */
    fun refresh(context: Context) {
        // Does nothing when Cast is unavailable. A session that exists but is not connected reads
        // as null.
        val c = context(context) ?: return
        runCatching {
            val session = c.sessionManager.currentCastSession
            _castingTo.value = if (session != null && session.isConnected) {
                session.castDevice?.friendlyName ?: "Chromecast"
            } else {
                null
            }
        }
    }

    /** Disconnect from the active cast session and clear the state. */
    fun stopCasting(context: Context) {
        runCatching {
            val c = context(context)
            c?.sessionManager?.endCurrentSession(true)
        }
        // Cleared even if ending the session throws, so the UI never keeps showing a device.
        _castingTo.value = null
    }
}
