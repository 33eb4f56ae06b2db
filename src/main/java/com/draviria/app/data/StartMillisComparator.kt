package com.draviria.app.data

import com.draviria.app.portal.EpgEntry

/** Orders guide entries by start time, earliest first. */
internal val START_MILLIS_ORDER: Comparator<EpgEntry> = compareBy { it.startMillis }
