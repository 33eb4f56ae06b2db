package com.draviria.app.portal

import kotlin.comparisons.compareValues

class PortalClientParseEpgArrayComparator<T>() : Comparator<EpgEntry> {
   				/**
   				 * Sorts by startMillis ascending, earliest first; entries with equal starts keep
   				 * comparing equal.
   				 */
   				override fun compare(a: EpgEntry, b: EpgEntry): Int = compareValues(a.startMillis, b.startMillis)
   			}
