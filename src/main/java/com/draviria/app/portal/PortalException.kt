package com.draviria.app.portal

/** A provider failure, with a message that can be shown to the user. */
class PortalException(message: String, cause: Throwable? = null) : Exception(message, cause)
