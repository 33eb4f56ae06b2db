package com.draviria.app.data

import com.draviria.app.portal.EpgEntry

class StartMillisComparator<T> : Comparator<T> {
    /**
     * Unchecked casts: any element that is not an EpgEntry throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as EpgEntry).startMillis, (b as EpgEntry).startMillis)
}
