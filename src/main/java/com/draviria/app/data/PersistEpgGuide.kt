/*
 * Saves a server's guide by delegating to persistGuide with its id.
 */
package com.draviria.app.data

suspend fun Repository.persistEpgGuide(serverId: Long) = persistGuide(serverId)
