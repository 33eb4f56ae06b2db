package com.draviria.app.portal

import org.json.JSONObject

/** Hides URLs and credential-like parameters in a string before it is logged or shown. */
fun redactAddresses(text: String): String {
    // Whole URLs are replaced first, so any key=value inside a URL disappears along with it.
    val noAddrs = Regex("""\b[a-zA-Z][a-zA-Z0-9+.\-]*://\S+""").replace(text, "[address hidden]")
    // Also hide tokens, passwords and device identity that appear as key=value
    // outside a full URL.
    return Regex("""(?i)\b(token|password|pass|key|auth|sn|mac|stb_id|device_id)=[^\s&"']+""")
        .replace(noAddrs, "$1=[hidden]")
}

/** Returns the value, or null when it is missing, JSON null, blank, or the string "null". */
fun JSONObject.optStringOrNull(key: String): String? =
    if (!has(key) || isNull(key)) null
    else optString(key, "").takeIf { it.isNotBlank() && it != "null" }
