/*
 * Orders EPG entries by ascending startMillis; equal start times compare as equal.
 */
package com.draviria.app.data

import com.draviria.app.portal.EpgEntry

import kotlin.comparisons.compareValues

class CoversStartComparator : Comparator<EpgEntry> {
    override fun compare(o1: EpgEntry, o2: EpgEntry): Int = compareValues(o1.startMillis, o2.startMillis)
}
