/*
 * Holds one licence check result with optional details, cache origin and grace days left.
 */
package com.draviria.app.license

/** The last known licence status. */
data class LicenseState(
    val valid: Boolean,
    val status: String,
    val message: String,
    val registeredName: String? = null,
    val productName: String? = null,
    val nextDueDate: String? = null,
    val fromCache: Boolean = false,
    val graceDaysLeft: Int? = null,
) {
    companion object {
        /**
         * Starting value before any check; marked invalid.
         */
        val UNCHECKED = LicenseState(valid = false, status = "Unchecked", message = "Licence has not been verified yet")
    }
}
