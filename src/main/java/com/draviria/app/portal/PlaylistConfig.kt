/*
 * Settings PlaylistClient reads: playlist address, optional guide address, User-Agent header.
 */
package com.draviria.app.portal

data class PlaylistConfig(
    val url: String,
    val guideUrl: String? = null,
    val userAgent: String = "StreamPlayer/1.0",
)
