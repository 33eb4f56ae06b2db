/*
 * Looks up each channel's short guide in the shared shortEpgCache while holding its lock, and
 * queues the misses. It then fetches those misses concurrently on the IO dispatcher, in batches of
 * eight, writing each result to the cache, to rememberGuide and to the returned map.
 */
package com.draviria.app.data

import com.draviria.app.portal.EpgEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Пачечное наполнение :short кэша + возврат запрошенного.
 * Возвращает мапу :id→entries из кэша и догруженных (догружается не больше [limit] каналов).
 */
suspend fun Repository.fillEpg(channelIds: List<String>, limit: Int = Int.MAX_VALUE): HashMap<String, List<EpgEntry>> =
    coroutineScope {
        val result = HashMap<String, List<EpgEntry>>()
        val toFetch = mutableListOf<String>()
        for (id in channelIds) {
            val cached = synchronized(shortEpgCache) { shortEpgCache[id] }
            if (cached != null) result[id] = cached else toFetch.add(id)
            // Scanning stops once limit misses are queued, so later ids, cached or not, are left
            // out of the result.
            if (toFetch.size >= limit) break
        }
        val client = activeClient()
        for (batch in toFetch.chunked(8)) {
            val deferred = batch.map { id ->
                async(Dispatchers.IO) {
                    fetchShortEpg(id, client)
                }
            }
            // If any fetch in a batch throws, awaitAll rethrows it, and entries from earlier
            // batches stay cached.
            deferred.awaitAll().forEach { (id, entries) ->
                synchronized(shortEpgCache) { shortEpgCache[id] = entries }
                rememberGuide(id, entries)
                result[id] = entries
            }
        }
        result
    }
