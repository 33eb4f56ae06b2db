/*
 * Saves the guide for serverId by delegating straight to persistGuide.
 */
package com.draviria.app.data

internal fun Repository.persistBackgroundGuide(serverId: Long) = persistGuide(serverId)
