package com.draviria.app.data

import com.draviria.app.portal.EpgEntry

/** Orders guide entries by start time, earliest first. */
internal val START_MILLIS_ORDER: Comparator<EpgEntry> = compareBy { it.startMillis }

/** The order of [START_MILLIS_ORDER], as a class. */
class StartMillisComparator : Comparator<EpgEntry> {
    override fun compare(a: EpgEntry, b: EpgEntry): Int =
        compareValues(a.startMillis, b.startMillis)
}
