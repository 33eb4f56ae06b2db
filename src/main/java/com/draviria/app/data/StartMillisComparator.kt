package com.draviria.app.data

import com.draviria.app.portal.EpgEntry

/** Orders guide entries by start time, earliest first. */
internal val START_MILLIS_ORDER: Comparator<EpgEntry> = compareBy { it.startMillis }

class StartMillisComparator<T> : Comparator<T> {
    /**
     * Unchecked casts: any element that is not an EpgEntry throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as EpgEntry).startMillis, (b as EpgEntry).startMillis)
}
