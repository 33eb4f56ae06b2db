/*
 * A callable action that hands its captured server to onEdit whenever it is invoked.
 */
package com.draviria.app.ui.screens

import com.draviria.app.data.ServerEntry

internal class ServersEditAction(
    private val onEdit: (ServerEntry) -> Unit,
    private val server: ServerEntry,
) : Function0<Unit> {
    override fun invoke() {
        onEdit(server)
    }
}
