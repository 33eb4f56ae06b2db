package com.draviria.app.portal

/**
 * Account metadata from the portal.
 *
 * Every field is nullable and defaults to null, since any of them may be
 * missing.
 */
data class AccountInfo(
    val login: String? = null,
    val fullName: String? = null,
    val endDate: String? = null,
    val tariffPlan: String? = null,
    val phone: String? = null,
    val status: String? = null,
)
