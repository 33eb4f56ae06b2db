package com.draviria.app

import com.draviria.app.data.Database
import com.draviria.app.data.Prefs
import com.draviria.app.data.Repository

/** Robolectric gives each test a new app; the process-wide singletons are dropped so they follow it. */
fun forgetSingletons() {
    for (type in listOf(Repository::class.java, Database::class.java, Prefs::class.java)) {
        type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}
