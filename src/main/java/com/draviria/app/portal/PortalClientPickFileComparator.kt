package com.draviria.app.portal

import kotlin.comparisons.compareValues

class PortalClientPickFileComparator<T>() : Comparator<PortalClient.FileCandidate> {
   			/**
   			 * b is compared with a, so a larger absolute sorts first.
   			 */
   			override fun compare(a: PortalClient.FileCandidate, b: PortalClient.FileCandidate): Int = compareValues(b.absolute, a.absolute)
   		}
