/*
 * Enumerates the three playlist content kinds: live, movie and episode.
 */
package com.draviria.app.portal

enum class PlaylistKind { LIVE, MOVIE, EPISODE }
