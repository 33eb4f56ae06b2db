package com.draviria.app.portal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One portal call with the current token; returns the raw body. */
private suspend fun PortalClient.callBody(ep: String, params: Map<String, String>): String =
    withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher because the call blocks; the token is read when the call runs.
        rawGet(ep, params, token)
    }
