/*
 * Stores the fetched genre list for serverId via CacheStore.writeGenres on db.
 */
package com.draviria.app.data

import com.draviria.app.portal.Genre

internal fun Repository.writeFetchedGenres(serverId: Long, list: List<Genre>) {
    CacheStore.writeGenres(db, serverId, list)
}
