/*
 * Fetches a channel's short EPG and pairs it with the channel id, even when the fetch fails.
 */
package com.draviria.app.data

import com.draviria.app.portal.EpgEntry
import com.draviria.app.portal.LineClient
import kotlinx.coroutines.CancellationException

/** Короткий EPG канала; при любой ошибке — пустой список. */
suspend fun fetchShortEpg(id: String, client: LineClient): Pair<String, List<EpgEntry>> = id to try {
    client.getShortEpg(id)
} catch (e: CancellationException) {
    // Rethrown so coroutine cancellation propagates instead of becoming an empty list.
    throw e
} catch (t: Throwable) {
    emptyList()
}
