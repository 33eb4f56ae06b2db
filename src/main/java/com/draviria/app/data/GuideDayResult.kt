package com.draviria.app.data

import com.draviria.app.portal.EpgEntry
import kotlinx.coroutines.CancellationException

/** Guide of one channel for `dayOffset`; a failed load yields an empty list. */
internal suspend fun Repository.guideDayResult(id: String, dayOffset: Int): Pair<String, List<EpgEntry>> {
    val entries = try {
        guideForDay(id, dayOffset)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        emptyList()
    }
    return id to entries
}
