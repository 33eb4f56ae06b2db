/*
 * Runs the given selection callback immediately, within the calling coroutine scope.
 */
package com.draviria.app.ui.screens

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.channelRowSelect(onSelect: () -> Unit) { onSelect() }
