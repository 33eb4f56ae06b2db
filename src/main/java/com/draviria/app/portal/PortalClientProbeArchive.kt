package com.draviria.app.portal

import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

/**
 * Opens an archive URL and inspects what comes back to decide whether it
 * is a usable recording, an opaque stream, or not playable.
 */
private suspend fun PortalClient.probeArchive(url: String, expectedSeconds: Long): PortalClient.ArchiveProbe =
    withContext(Dispatchers.IO) {
    val req = Request.Builder().url(url).headers(headersFor(token)).get().build()
    try {
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) return@withContext PortalClient.ArchiveProbe.Bad("HTTP ${r.code}")
            // A missing header becomes empty, which gets the large peek below.
            val ctype = (r.header("Content-Type") ?: "").lowercase()
            // A playlist reference is tiny; an opaque segment can be the whole
            // recording. Peek only as much as the content type warrants.
            val peek = if (ctype.isEmpty() || "mpegurl" in ctype || "text" in ctype ||
                "json" in ctype || "xml" in ctype || "octet-stream" in ctype)
                2L * 1024 * 1024 else 32L * 1024
            // The response is not consumed, and at most peek bytes are read, so a long playlist
            // may be cut off and its durations undercounted.
            val body = r.peekBody(peek).string()

            if (!body.contains("#EXTM3U")) {
                // Playable-but-unreadable is still playable.
                if (body.isEmpty() || body.contains("<html", ignoreCase = true) ||
                    body.trimStart().startsWith("{")) {
                    return@withContext PortalClient.ArchiveProbe.Bad("not a stream")
                }
                return@withContext PortalClient.ArchiveProbe.Opaque
            }

            // A master playlist is empty by design: the variants are below it.
            if ("#EXT-X-STREAM-INF" in body && "#EXTINF" !in body) {
                // Only trust it as a recording when the URL points at a moment
                // in the past; then the expected length is taken as its length.
                if (namesAMomentInThePast(url)) {
                    return@withContext PortalClient.ArchiveProbe.Good(expectedSeconds)
                }
                return@withContext PortalClient.ArchiveProbe.Bad("master playlist, live")
            }

            // An unparsable duration counts as 0, and the sum is truncated only at the end: three
            // 9.9 segments give 29.
            val secs = Regex("""#EXTINF:([0-9.]+)""").findAll(body)
                .sumOf { it.groupValues[1].toDoubleOrNull() ?: 0.0 }.toLong()
            // Whether the playlist is a finished recording rather than a live window.
            val ended = "#EXT-X-ENDLIST" in body || "PLAYLIST-TYPE:VOD" in body
            // Half the expected length, capped at 300s and never below 30s: 3600 gives 300, 400
            // gives 200, 40 gives 30.
            val want = min(expectedSeconds / 2, 5L * 60).coerceAtLeast(30)
            when {
                secs >= want -> PortalClient.ArchiveProbe.Good(secs)
                ended && secs > 0 -> PortalClient.ArchiveProbe.Bad(
                    "only ${secs}s of ${expectedSeconds}s — a recording, but too short to use")
                else -> PortalClient.ArchiveProbe.Bad("only ${secs}s of ${expectedSeconds}s, the live edge")
            }
        }
    } catch (e: Exception) {
        // Any failure, including a timeout, becomes Bad with the exception class name rather than
        // being thrown.
        PortalClient.ArchiveProbe.Bad(e.javaClass.simpleName)
    }
}
