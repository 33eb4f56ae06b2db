package com.draviria.app.portal

/**
 * One key with the parameters sent together in a single attempt.
 */
class PortalClientTryCreateLinkAttempt(val key: String, val params: Map<String,String>)
