/*
 * Saves genres for serverId into db using CacheStore.writeGenres.
 */
package com.draviria.app.data

import com.draviria.app.portal.Genre

internal fun Repository.writeStoreGenres(serverId: Long, genres: List<Genre>) {
    CacheStore.writeGenres(db, serverId, genres)
}
