/*
 * Forwards serverId to persistGuide, exactly as persistBackgroundGuide does.
 */
package com.draviria.app.data

internal fun Repository.persistStoreGuide(serverId: Long) = persistGuide(serverId)
