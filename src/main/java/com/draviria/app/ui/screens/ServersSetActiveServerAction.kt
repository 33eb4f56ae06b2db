/*
 * A callable action that passes its captured server's id to repo.activate each time it runs.
 */
package com.draviria.app.ui.screens

import com.draviria.app.data.Repository
import com.draviria.app.data.ServerEntry

internal class ServersSetActiveServerAction(
    private val repo: Repository,
    private val server: ServerEntry,
) : Function0<Unit> {
    override fun invoke() {
        repo.activate(server.id)
    }
}
