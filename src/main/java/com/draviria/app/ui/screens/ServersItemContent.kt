package com.draviria.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.draviria.app.data.Repository
import com.draviria.app.data.ServerEntry
import com.draviria.app.ui.FocusCard

/** Filas de la lista de servidores; la tarjeta del servidor activo se marca como enfocada.
 *  Pulsar una fila la activa en el repositorio. */
internal fun LazyListScope.ServersItems(
    items: List<ServerEntry>,
    repo: Repository,
    active: State<ServerEntry?>,
    onEdit: (ServerEntry) -> Unit,
    confirmDelete: MutableState<ServerEntry?>,
) {
    // Keys must be unique, because duplicate ids make the lazy list throw. Keying by id keeps each
    // row's state with its entry when the list reorders.
    items(items, key = { it.id }) { entry ->
        val isActive = active.value?.id == entry.id
        // Matching by id, not equality, keeps the row marked after its entry is edited.
        FocusCard(
            onClick = remember(repo, entry) { { repo.setActive(entry) } },
            modifier = Modifier.fillMaxWidth(),
            focused = isActive,
        ) { _ ->
            ServerEntryMenu(onEdit, entry, active, confirmDelete)
        }
    }
}
