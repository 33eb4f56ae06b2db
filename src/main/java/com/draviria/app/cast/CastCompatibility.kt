package com.draviria.app.cast

/**
 * What a Chromecast can play, decided from the stream URL.
 *
 * Known unsupported schemes and containers are blocked, known supported
 * containers are allowed, and an HTTP(S) stream that can't be identified is
 * left [CastSupport.UNKNOWN].
 */
object CastCompatibility {

    /** Formats Cast accepts, matched as URL path suffixes. */
    private val SUPPORTED_SUFFIXES = listOf(
        ".m3u8",         // HLS
        ".mpd",          // DASH
        ".ism",          // Smooth Streaming manifest
        ".mp4", ".m4v",  // progressive MP4
        ".m4a", ".mp3", ".aac", ".wav", ".ogg", // audio
        ".webm",         // WebM
    )

    /** Formats Cast cannot play, matched as path suffixes. */
    private val UNSUPPORTED_SUFFIXES = mapOf(
        ".ts" to "MPEG-TS",
        ".m2ts" to "MPEG-TS",
        ".mts" to "MPEG-TS",
        ".mkv" to "Matroska (MKV)",
        ".avi" to "AVI",
        ".flv" to "Flash Video",
        ".mov" to "QuickTime",
        ".mpg" to "MPEG-PS",
        ".mpeg" to "MPEG-PS",
        ".wmv" to "Windows Media",
        ".vob" to "DVD VOB",
        ".divx" to "DivX",
        ".3gp" to "3GP",
    )

    /** URL schemes Cast can not fetch on its own. */
    private val UNSUPPORTED_SCHEMES = mapOf(
        "rtsp" to "RTSP",
        "rtmp" to "RTMP",
        "rtmpe" to "RTMP",
        "udp" to "UDP multicast",
        "rtp" to "RTP",
        "mms" to "MMS",
    )

    /**
     * The path of [url], lower-cased, with query string and fragment dropped,
     * so the file extension can be matched at the end.
     */
    private fun pathOf(url: String): String {
        // Lower-cased first so ".M3U8" or ".MP4" still match the lower-case suffix lists.
        val lower = url.lowercase()
        return lower.substringBefore('?').substringBefore('#')
    }

    /**
     * A short human name for the stream's scheme or container, or null when
     * it carries no recognisable one.
     */
    fun formatName(url: String): String? {
        val lower = url.lowercase()
        UNSUPPORTED_SCHEMES.forEach { (scheme, name) ->
            if (lower.startsWith("$scheme://")) return name
        }
        val path = pathOf(url)
        // Unsupported suffixes win over supported ones. ".m2ts" and ".mts" also end in ".ts", but
        // all three map to MPEG-TS, so map order does not change the name.
        return UNSUPPORTED_SUFFIXES.entries
            .firstOrNull { path.endsWith(it.key) }
            ?.value
            ?: SUPPORTED_SUFFIXES
                .firstOrNull { path.endsWith(it) }
                ?.let {
                    // Any other matched suffix (.m4a, .mp3, .aac, .wav, .ogg) is reported as
                    // "audio".
                    when (it) {
                        ".mp4", ".m4v" -> "MP4"
                        ".m3u8" -> "HLS"
                        ".mpd" -> "DASH"
                        ".ism" -> "Smooth Streaming"
                        ".webm" -> "WebM"
                        else -> "audio"
                    }
                }
    }

    fun classify(url: String): CastSupport {
        val lower = url.lowercase()
        if (UNSUPPORTED_SCHEMES.keys.any { lower.startsWith("$it://") }) {
            return CastSupport.UNSUPPORTED
        }
        // startsWith("http") also lets "https" through.
        if (!lower.startsWith("http")) {
            // Neither HTTP(S) nor a known scheme - the receiver can't fetch it.
            return CastSupport.UNSUPPORTED
        }
        val path = pathOf(url)
        if (UNSUPPORTED_SUFFIXES.keys.any { path.endsWith(it) }) {
            return CastSupport.UNSUPPORTED
        }
        if (SUPPORTED_SUFFIXES.any { path.endsWith(it) }) {
            return CastSupport.SUPPORTED
        }
        return CastSupport.UNKNOWN
    }

    /**
     * The explanation shown when the user taps cast on a known-unsupported
     * stream.
     */
    fun explainUnsupported(url: String, deviceName: String?): String {
        // The fallback reads as the subject of the sentence built below.
        val device = deviceName ?: "The device you are casting to"
        val format = formatName(url)
        // A URL with no recognisable format falls back to a generic sentence.
        val what = if (format != null) "This stream is $format." else
            "This stream is not in a format it accepts."
        return buildString {
            append(what)
            append(" ")
            append(device)
            append(" cannot play it — casting would give you a black screen.")
            append("\n\nChromecast plays HLS (.m3u8), DASH (.mpd) and MP4. ")
            append("Films and series usually cast fine; live channels delivered ")
            append("as MPEG-TS do not.")
            append("\n\nPlaying on this device instead.")
        }
    }

    /**
     * The explanation shown when a cast fails, with the error code when one
     * is given.
     */
    fun explainFailure(deviceName: String?, errorCode: String?): String {
        val device = deviceName ?: "The device you are casting to"
        // A null or blank code adds nothing. "2100" becomes " (2100)", placed before the full
        // stop.
        val code = errorCode?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
        return buildString {
            append(device)
            append(" could not play this stream")
            append(code)
            append(".")
            append("\n\nThis is almost always the format: Chromecast handles HLS, ")
            append("DASH and MP4, but not MPEG-TS, MKV or RTSP, which many live ")
            append("channels use.")
            append("\n\nPlay it on this device instead, or try a different channel.")
        }
    }
}
