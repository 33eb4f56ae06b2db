package com.draviria.app.portal

import kotlin.comparisons.compareValues

class PortalClientGetEpgForDayComparator<T>() : Comparator<EpgEntry> {
   					/**
   					 * Sorts by startMillis ascending, so the earliest programme comes first; equal
   					 * starts compare as zero.
   					 */
   					override fun compare(a: EpgEntry, b: EpgEntry): Int = compareValues(a.startMillis, b.startMillis)
   				}
