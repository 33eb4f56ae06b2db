package com.draviria.app.player

/** One thing the player can play. [cmd] is the command or URL used to open the stream. */
data class PlayableItem(
    val id: String,
    val title: String,
    val subtitle: String? = null, // e.g. "Movie" or "Series"
    val cmd: String,
    val live: Boolean,
    val episode: Int? = null,
    /** Poster/logo URL; null → none. */
    val poster: String? = null,
    /** The channel's group/category. */
    val group: String? = null,
    val adult: Boolean = false,
    /** Lookup IDs attached to the item. */
    val lookupIds: List<String> = emptyList(),
    /** "What's on now" title for a live channel. */
    val nowPlaying: String? = null,
    /** True when the listing carries a catchup/archive marker. */
    val hasArchive: Boolean = false,
    /** Set when the opened item is a past programme rather than the live edge; null otherwise. */
    val archiveStartSeconds: Long? = null,
    /** The programme being played from the archive. */
    val programmeTitle: String? = null,
    val programmeStartMillis: Long = 0L,
    val programmeStopMillis: Long = 0L,
    /** A stable key for remembering the playback position; null when there is none. */
    val resumeKey: String? = null,
)
