package com.draviria.app.data

import com.draviria.app.portal.Channel

// ---------- Кэш ----------

/** Пишет список каналов сервера в кэш. */
suspend fun Repository.writeChannelsCache(serverId: Long, list: List<Channel>) =
    CacheStore.writeChannels(db, serverId, list)
