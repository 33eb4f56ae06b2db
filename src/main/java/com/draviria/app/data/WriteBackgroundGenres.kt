/*
 * Writes freshly fetched genres for serverId to db through CacheStore.writeGenres.
 */
package com.draviria.app.data

import com.draviria.app.portal.Genre

internal fun Repository.writeBackgroundGenres(serverId: Long, freshGenres: List<Genre>) {
    CacheStore.writeGenres(db, serverId, freshGenres)
}
