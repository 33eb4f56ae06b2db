/*
 * Writes the fresh channel list for serverId to db through CacheStore.
 */
package com.draviria.app.data

import com.draviria.app.portal.Channel

internal fun Repository.writeBackgroundChannels(serverId: Long, fresh: List<Channel>) {
    CacheStore.writeChannels(db, serverId, fresh)
}
