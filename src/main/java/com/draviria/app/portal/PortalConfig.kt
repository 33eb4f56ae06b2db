package com.draviria.app.portal

/** A Stalker (Ministra) portal line: the portal address, the device MAC and an optional login. */
data class PortalConfig(
    val url: String,
    val mac: String,
    val login: String? = null,
    val password: String? = null,
)
