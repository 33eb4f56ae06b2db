package com.draviria.app.data

import com.draviria.app.portal.PlaylistConfig
import com.draviria.app.portal.PortalConfig
import com.draviria.app.portal.XtreamConfig

// Server profile
data class ServerEntry(
    val id: Long = 0,
    val name: String = "",
    val url: String = "",          // Stalker: Portal-URL · Xtream: Server-URL · M3U: Quell-URL
    val mac: String = "",          // Stalker: MAC-Adresse
    val login: String? = null,     // Xtream: username · Stalker: optionaler Auth-Login
    val password: String? = null,  // Xtream: password  · Stalker: optionales Auth-Password
    val sortOrder: Int = 0,
    val type: LineType = LineType.STALKER,
) {
    /**
     * Blank login or password becomes null, so whitespace-only fields count as absent.
     */
    fun toPortalConfig() = PortalConfig(
        url = url,
        mac = mac,
        login = login?.takeIf { it.isNotBlank() },
        password = password?.takeIf { it.isNotBlank() },
    )

    fun toPlaylistConfig() = PlaylistConfig(url = url.trim())

    fun toXtreamConfig(): XtreamConfig {
        // Basis-URL: ersten gefundenen Endpunkt-Pfad (in Listenreihenfolge) samt Rest abschneiden
        var base = url.trim().trimEnd('/')
        // List order decides: the first path in this list that is found wins, even if another
        // appears earlier in the URL.
        for (api in listOf("/player_api.php", "/panel_api.php", "/get.php", "/xmltv.php")) {
            val cut = base.indexOf(api, ignoreCase = true)
            // cut > 0 leaves a URL starting with the path unchanged. Example: "host/get.php?x=1"
            // becomes "host".
            if (cut > 0) {
                base = base.substring(0, cut)
                break
            }
        }
        // Missing credentials become empty strings, never null.
        return XtreamConfig(host = base, username = (login ?: "").trim(), password = (password ?: "").trim()) // Zugangsdaten: mitgenommene Leerzeichen trimmen
    }
}
