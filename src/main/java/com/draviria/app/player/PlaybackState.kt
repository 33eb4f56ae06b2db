package com.draviria.app.player

/** The loading state of the current stream. */
internal sealed class PlaybackState {
    /** Still connecting. */
    public object Resolving : PlaybackState()
    /** Playing. */
    public object Ready : PlaybackState()
    /** Couldn't load; [message] says why. */
    public data class Failed(val message: String) : PlaybackState()
}
