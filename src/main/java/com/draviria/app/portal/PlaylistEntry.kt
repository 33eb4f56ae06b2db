/*
 * Holds one playlist item: a required name and url, plus optional guide, logo, group and catchup
 * details.
 */
package com.draviria.app.portal

data class PlaylistEntry(
    val name: String,
    val url: String,
    val tvgId: String? = null,
    val tvgName: String? = null,
    val logo: String? = null,
    val group: String? = null,
    val catchup: String? = null,
    val catchupSource: String? = null,
    /** 0 when not given. */
    val catchupDays: Int = 0,
)
