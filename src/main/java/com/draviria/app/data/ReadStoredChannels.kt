package com.draviria.app.data

import com.draviria.app.portal.Channel

// Кэш каналов считается годным 14 дней.
suspend fun Repository.readStoredChannels(serverId: Long): List<Channel>? =
    CacheStore.readChannels(db, serverId, 1_209_600_000L)
