package com.draviria.app.data

/** What a favorite points at: a channel, movie or series. */
enum class FavoriteKind { CHANNEL, MOVIE, SERIES }
