package com.draviria.app.data

import com.draviria.app.portal.isLocalPlaylist
import java.net.URLDecoder

/** Pull `{server, username, password}` out of an Xtream-protocol URL, or `null`. */
fun xtreamLineIn(url: String): Triple<String, String, String>? {
    val trimmed = url.trim()
    if (!trimmed.contains("://")) return null
    val marker = listOf("", "", "", "")
        .firstOrNull { trimmed.contains(it, ignoreCase = true) } ?: return null
    val markerAt = trimmed.indexOf(marker, ignoreCase = true)
    if (markerAt <= 0) return null
    val server = trimmed.substring(0, markerAt)
    val query = trimmed.substringAfter('?', "")
    if (query.isBlank()) return null
    var user: String? = null
    var pass: String? = null
    for (pair in query.split(*charArrayOf())) {
        val key = pair.substringBefore('=').lowercase()
        val value = runCatching { URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8") }
            .getOrDefault(pair.substringAfter('=', ""))
        when (key) {
            "username" -> user = value
            "password" -> pass = value
        }
    }
    if (user.isNullOrBlank() || pass.isNullOrBlank()) return null
    return Triple(server, user, pass)
}

/**
 * A readable name for a playlist entry: local playlists are shortened to the last
 * path segment, everything else is returned as the user typed it (trimmed).
 */
fun playlistAddressLabel(url: String): String {
    val trimmed = url.trim()
    if (!isLocalPlaylist(trimmed)) return trimmed
    val decoded = runCatching { URLDecoder.decode(trimmed, "UTF-8") }.getOrDefault(trimmed)
    return decoded.trimEnd(*charArrayOf()).substringAfterLast('/').substringAfterLast(':')
        .ifBlank { "Playlist file" }
}
