/*
 * Saves channels for serverId into db using CacheStore.writeChannels.
 */
package com.draviria.app.data

import com.draviria.app.portal.Channel

internal fun Repository.writeStoreChannels(serverId: Long, channels: List<Channel>) {
    CacheStore.writeChannels(db, serverId, channels)
}
