package com.draviria.app.data

import com.draviria.app.portal.Genre

/** Stored genres, at most 14 days old. */
fun Repository.storedGenres(serverId: Long): List<Genre>? =
    CacheStore.readGenres(db, serverId, 14 * 24 * 60 * 60 * 1000L)
