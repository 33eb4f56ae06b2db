package com.draviria.app.portal

/**
 * Xtream-Codes portal connection (`player_api.php` endpoint).
 */
data class XtreamConfig(
    /** Base API URL, e.g. `https://panel.example:1234` or `http://203.0.113.4:8080`. */
    val host: String,
    val username: String,
    val password: String,
    val userAgent: String = "StreamPlayer/1.0",
)
