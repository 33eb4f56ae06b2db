package com.draviria.app.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class Prefs private constructor(context: Context) {

    private val sp: SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    // ---- Last-used --------------------------------------------------------------

    var activeServerId: Long
        get() = sp.getLong("active_server", 0L)
        set(value) = sp.edit().putLong("active_server", value).apply()

    fun endpointHint(serverId: Long): String? = sp.getString("endpoint_$serverId", null)
    fun setEndpointHint(serverId: Long, endpoint: String?) =
        sp.edit().putString("endpoint_$serverId", endpoint).apply()

    /**
     * Per-channel catch-up verdict: key present with true/false = known,
     * key absent = untested.
     *
     * The generation prefix keeps these keys apart from those of other generations.
     */
    private val catchupGeneration = 3

    fun catchupVerified(serverId: Long, channelId: String): Boolean? {
        val key = "catchup${catchupGeneration}_${serverId}_$channelId"
        return if (sp.contains(key)) sp.getBoolean(key, false) else null
    }

    fun setCatchupVerified(serverId: Long, channelId: String, works: Boolean) =
        sp.edit().putBoolean("catchup${catchupGeneration}_${serverId}_$channelId", works).apply()

    /** Archive limit (hours); 0 = unknown. */
    fun archiveDepth(serverId: Long): Int =
        sp.getInt("archive_depth${catchupGeneration}_$serverId", 0)

    fun setArchiveDepth(serverId: Long, hours: Int) =
        sp.edit().putInt("archive_depth${catchupGeneration}_$serverId", hours).apply()

    // ---- Parental control ---------------------------------------------------

    /** SHA-256 of the adult PIN; `null` = no PIN set. Never stored in clear text. */
    var adultPinHash: String?
        get() = sp.getString("adult_pin", null)
        set(value) = sp.edit().putString("adult_pin", value).apply()

    /** Whether the user chose a PIN of their own. Default is [DEFAULT_ADULT_PIN]. */
    val hasOwnAdultPin: Boolean get() = !adultPinHash.isNullOrEmpty()

    /** Set (or, with null/blank, remove) the adult PIN — persists a hash only. */
    fun setAdultPin(pin: String?) {
        adultPinHash = if (pin.isNullOrBlank()) null else sha256(pin)
        adultUnlocked = false
    }

    /** Whether adult content is currently unlocked. */
    var adultUnlocked: Boolean
        get() = sp.getBoolean("adult_unlocked", false)
        set(value) = sp.edit().putBoolean("adult_unlocked", value).apply()

    /** Whether an entered PIN keeps adult content unlocked. */
    var rememberAdultUnlock: Boolean
        get() = sp.getBoolean("remember_adult_unlock", false)
        set(value) = sp.edit().putBoolean("remember_adult_unlock", value).apply()

    /** Hide adult channels entirely instead of showing them locked. */
    var hideAdultContent: Boolean
        get() = sp.getBoolean("hide_adult", false)
        set(value) = sp.edit().putBoolean("hide_adult", value).apply()

    // ---- Playback / settings ---------------------------------------------------

    var aspectMode: Int
        get() = sp.getInt("aspect_mode", 0)
        set(value) = sp.edit().putInt("aspect_mode", value).apply()

    var resumePlayback: Boolean
        get() = sp.getBoolean("resume_playback", true)
        set(value) = sp.edit().putBoolean("resume_playback", value).apply()

    /** Live stream-info overlay. */
    var showStreamInfo: Boolean
        get() = sp.getBoolean("show_stream_info", false)
        set(value) = sp.edit().putBoolean("show_stream_info", value).apply()

    /** Which physical transport the user allows recording over. */
    var recordNetwork: String
        get() = sp.getString("record_network", NETWORK_WIFI) ?: NETWORK_WIFI
        set(value) = sp.edit().putString("record_network", value).apply()

    /** The recording storage id the user chose; null removes it. */
    var recordingStorageId: String?
        get() = sp.getString("recording_storage", null)
        set(value) {
            if (value == null) sp.edit().remove("recording_storage").apply()
            else sp.edit().putString("recording_storage", value).apply()
        }

    /** Preferred audio language, or null. */
    var preferredAudioLanguage: String?
        get() = sp.getString("audio_language", null)
        set(value) = sp.edit().putString("audio_language", value).apply()

    var preferredSubtitleLanguage: String?
        get() = sp.getString("subtitle_language", null)
        set(value) = sp.edit().putString("subtitle_language", value).apply()

    var subtitlesEnabled: Boolean
        get() = sp.getBoolean("subtitles_on", false)
        set(value) = sp.edit().putBoolean("subtitles_on", value).apply()

    // ---- Store license -----------------------------------------------------------

    var licenseKey: String?
        get() = sp.getString("license_key", null)
        set(value) = sp.edit().putString("license_key", value).apply()

    var licenseLocalKey: String?
        get() = sp.getString("license_local_key", null)
        set(value) = sp.edit().putString("license_local_key", value).apply()

    var licenseStatus: String
        get() = sp.getString("license_status", "") ?: ""
        set(value) = sp.edit().putString("license_status", value).apply()

    var licenseMessage: String
        get() = sp.getString("license_message", "") ?: ""
        set(value) = sp.edit().putString("license_message", value).apply()

    var licenseLastCheck: Long
        get() = sp.getLong("license_last_check", 0L)
        set(value) = sp.edit().putLong("license_last_check", value).apply()

    var licenseClockGuard: Long
        get() = sp.getLong("license_clock_guard", 0L)
        set(value) = sp.edit().putLong("license_clock_guard", value).apply()

    fun clearLicense() {
        sp.edit()
            .remove("license_key").remove("license_local_key").remove("license_status")
            .remove("license_message").remove("license_last_check").remove("license_clock_guard")
            .apply()
    }

    // ---- Source freshness ---------------------------------------------------------

    /** 0 = manual only; otherwise the hour interval after which lists are stale. */
    var channelRefreshHours: Int
        get() = sp.getInt("refresh_channels_hours", DEFAULT_CHANNEL_REFRESH_HOURS)
        set(value) = sp.edit().putInt("refresh_channels_hours", value).apply()

    /** The same for the programme guide, in minutes. 0 = manual only. */
    var guideRefreshMinutes: Int
        get() = sp.getInt("refresh_guide_minutes", DEFAULT_GUIDE_REFRESH_MINUTES)
        set(value) = sp.edit().putInt("refresh_guide_minutes", value).apply()

    /** Re-check overdue sources when the app opens. */
    var refreshOnStart: Boolean
        get() = sp.getBoolean("refresh_on_start", true)
        set(value) = sp.edit().putBoolean("refresh_on_start", value).apply()

    /** Whether sources are refreshed in the background. */
    var backgroundRefresh: Boolean
        get() = sp.getBoolean("refresh_background", true)
        set(value) = sp.edit().putBoolean("refresh_background", value).apply()

    /** When the background worker last refreshed a source (epoch ms). */
    var lastBackgroundRefresh: Long
        get() = sp.getLong("refresh_background_at", 0L)
        set(value) = sp.edit().putLong("refresh_background_at", value).apply()

    // ---- Last-used per server ----------------------------------------------------

    fun lastGenre(serverId: Long): String? = sp.getString("last_genre_$serverId", null)
    fun setLastGenre(serverId: Long, genreId: String?) {
        if (genreId == null) sp.edit().remove("last_genre_$serverId").apply()
        else sp.edit().putString("last_genre_$serverId", genreId).apply()
    }

    fun lastChannel(serverId: Long): String? = sp.getString("last_channel_$serverId", null)
    fun setLastChannel(serverId: Long, channelId: String?) {
        if (channelId == null) sp.edit().remove("last_channel_$serverId").apply()
        else sp.edit().putString("last_channel_$serverId", channelId).apply()
    }

    // ---- Recently watched -----------------------------------------------------

    /** Newest first; a channel appears once. */
    fun recentChannels(serverId: Long): List<String> =
        sp.getString("recent_channels_$serverId", null)
            ?.split("\n")?.filter { it.isNotBlank() } ?: emptyList()

    /** Put the channel at the top of this provider's recent list. */
    fun noteChannelWatched(serverId: Long, channelId: String) {
        if (channelId.isBlank()) return
        val updated = buildList {
            add(channelId)
            recentChannels(serverId).filterTo(this) { it != channelId }
            while (size > RECENT_CHANNEL_LIMIT) removeAt(lastIndex)
        }
        sp.edit().putString("recent_channels_$serverId", updated.joinToString("\n")).apply()
    }

    /** Forget a provider's recently watched channels and last channel and genre. */
    fun clearRecentChannels(serverId: Long) = sp.edit()
        .remove("recent_channels_$serverId")
        .remove("last_channel_$serverId")
        .remove("last_genre_$serverId")
        .apply()

    /**
     * Wipe everything: PIN (back to default), unlock state, last positions and settings.
     * Only the device id is kept.
     */
    fun factoryReset() {
        // the device id survives the reset
        val deviceId = sp.getString("device_id", null)
        sp.edit().clear().apply()
        if (deviceId != null) sp.edit().putString("device_id", deviceId).apply()
    }

    /**
     * The statistics marker for today: "new" (never reported before), "day" (first
     * of this UTC day), or "" (already marked today). The marker is stored before
     * it is returned.
     */
    fun statisticsMarker(): String {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        val today = format.format(Date())
        if (sp.getString("stats_day", null) == today) return ""
        val firstEver = !sp.getBoolean("stats_reported", false)
        sp.edit().putString("stats_day", today).putBoolean("stats_reported", true).apply()
        return if (firstEver) "new" else "day"
    }

    /** Undo [statisticsMarker], so the marker can be handed out again. */
    fun rollBackStatisticsMarker(marker: String) {
        if (marker.isEmpty()) return
        val editor = sp.edit().remove("stats_day")
        if (marker == "new") editor.putBoolean("stats_reported", false)
        editor.apply()
    }

    // ---- Statistics -------------------------------------------------------------

    /**
     * Stable, pseudonymous device identity: a hash of the Android ID (or a random
     * UUID) and the device model.
     */
    fun deviceId(context: Context): String {
        sp.getString("device_id", null)?.let { return it }
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        val seed = (androidId?.takeIf { it.isNotBlank() && it != "" }
            ?: UUID.randomUUID().toString()) + "|" + Build.MODEL + "|streamplayer"
        // first 16 characters of the hash, upper-cased
        val hash = sha256(seed).take(16).uppercase(Locale.ROOT)
        sp.edit().putString("device_id", hash).apply()
        return hash
    }

    companion object {
        private const val FILE = "streamplayer_prefs"

        /** Out-of-the-box adult PIN. */
        const val DEFAULT_ADULT_PIN = "0000"
        const val RECENT_CHANNEL_LIMIT = 20

        /** Age after which a source counts as stale. */
        const val STALE_LIMIT_MS = 14L * 86_400_000L

        /** 0 keeps all refreshing in the user's hands. */
        const val REFRESH_MANUAL = 0
        const val DEFAULT_CHANNEL_REFRESH_HOURS = 24
        const val DEFAULT_GUIDE_REFRESH_MINUTES = 180

        const val NETWORK_WIFI = "wifi"
        const val NETWORK_MOBILE = "mobile"
        const val NETWORK_ANY = "any"

        @Volatile
        private var instance: Prefs? = null

        fun get(context: Context): Prefs =
            instance ?: synchronized(this) {
                instance ?: Prefs(context.applicationContext).also { instance = it }
            }

        /** Store a one-way hash so the secret is never recoverable from prefs. */
        fun sha256(value: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
            return digest.joinToString("") { "".format(Locale.ROOT, it) }
        }
    }
}
