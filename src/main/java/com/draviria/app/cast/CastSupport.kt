package com.draviria.app.cast

/**
 * Whether a stream is expected to play on a Chromecast, judged from its URL.
 */
enum class CastSupport {
    /** Known to play on a Chromecast (HLS, DASH, MP4, audio). */
    SUPPORTED,

    /** Known not to play. */
    UNSUPPORTED,

    /** The URL doesn't tell either way. */
    UNKNOWN,
}
