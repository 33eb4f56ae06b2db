package com.draviria.app.portal

/**
 * True when [address] names a file on this device rather than one on the network.
 */
fun isLocalPlaylist(address: String): Boolean {
    val value = address.trim()
    return value.startsWith("content://", ignoreCase = true) ||
        value.startsWith("file://", ignoreCase = true) ||
        value.startsWith("/")
}
