package com.draviria.app.player

/** Names for the symbols drawn on the player controls. */
internal enum class Glyph {
    /**
     * Adding or reordering constants changes their ordinals and the order of entries.
     */
    Play, Pause, Record, StopRecording, GoLive,
    Restart, Channels, Fit, Zoom, Stretch, Tracks, Back, Forward,
}
