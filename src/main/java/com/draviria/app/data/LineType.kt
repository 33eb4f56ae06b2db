package com.draviria.app.data

/**
 * Which kind of provider a saved line points at. Resolved via [fromKey]; an unknown or missing
 * key falls back to STALKER.
 */
enum class LineType(val key: String, val label: String) {
    STALKER("stalker", "Ministra / Stalker portal"),
    XTREAM("xtream", "Xtream Codes"),
    PLAYLIST("m3u", "M3U playlist");

    companion object {
        /**
         * The match is trimmed and case-insensitive, so " M3U " gives PLAYLIST, while null or
         * blank gives STALKER.
         */
        fun fromKey(value: String?): LineType =
            entries.find { it.key.equals(value?.trim(), ignoreCase = true) } ?: STALKER
    }
}
