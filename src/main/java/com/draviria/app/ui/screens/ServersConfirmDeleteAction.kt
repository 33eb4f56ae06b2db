/*
 * A callable action that records its server in the shared confirmDelete state through
 * setConfirmDelete whenever it is invoked.
 */
package com.draviria.app.ui.screens

import androidx.compose.runtime.MutableState
import com.draviria.app.data.ServerEntry

internal class ServersConfirmDeleteAction(
    private val server: ServerEntry, // p0
    private val confirmDelete: MutableState<ServerEntry?>, // p1
) : Function0<Unit> {
    override fun invoke() {
        setConfirmDelete(confirmDelete, server)
    }
}
