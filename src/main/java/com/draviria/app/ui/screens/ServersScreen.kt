/*
 * Shows the saved servers and a form for adding or changing one. ServersScreen reads the server
 * list and the active server from the shared Repository, and lets the user make a server active or
 * ask to delete it. Edit and add are passed out through onEdit, with a blank ServerEntry() for a
 * new server. ServerEditScreen keeps each field in its own Compose state, and currentEntry folds
 * that state into a ServerEntry when the user tests or saves. A remote playlist goes through
 * promoted before saving, so an address that xtreamLineIn recognises can be stored as an Xtream
 * line if that line connects.
 */
package com.draviria.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.draviria.app.data.LineType
import com.draviria.app.data.Repository
import com.draviria.app.data.ServerEntry
import com.draviria.app.data.playlistAddressLabel
import com.draviria.app.data.xtreamLineIn
import com.draviria.app.portal.PortalClient
import com.draviria.app.portal.XtreamClient
import com.draviria.app.portal.isLocalPlaylist
import com.draviria.app.ui.TvTextField
import com.draviria.app.ui.theme.accent
import com.draviria.app.ui.theme.accentSecondary
import com.draviria.app.ui.theme.danger
import com.draviria.app.ui.theme.textMuted
import com.draviria.app.ui.theme.focusHighlight
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** The MIME types offered by the file picker for a local playlist. */
private val PLAYLIST_FILE_TYPES = arrayOf("*/*")

/**
 * Lists the saved servers, with ways to add, edit and remove them.
 */
@Composable
fun ServersScreen(onEdit: (ServerEntry) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one Repository lookup for the life of this composition instead of calling
    // Repository.get on every recomposition.
    val repository = remember { Repository.get(context) }
    // collectAsState turns the repository's servers flow into state, so the list recomposes
    // whenever the saved servers change.
    val servers by repository.servers.collectAsState()
    // The active server is used only to compare ids, so a row is marked active when its id equals
    // this server's id.
    val active by repository.activeServer.collectAsState()

    /** A pending "are you sure" before deleting a server. */
    var pendingDelete by remember { mutableStateOf<ServerEntry?>(null) }

    // Back on this screen always closes it, the same as the Done button.
    BackHandler { onClose() }

    Column(
        Modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Servers", modifier = Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
            // A default ServerEntry() is handed to onEdit for a new server; its id is what
            // ServerEditScreen uses to tell adding from editing.
            OutlinedButton(
                onClick = { onEdit(ServerEntry()) },
                modifier = Modifier.focusHighlight(CircleShape),
            ) { Text("Add a server") }
            Spacer(Modifier.size(12.dp))
            Button(onClick = onClose, modifier = Modifier.focusHighlight(CircleShape)) { Text("Done") }
        }
        Spacer(Modifier.height(16.dp))
        if (servers.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No servers yet. Add your first subscription.", color = textMuted)
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying items by id ties each row's state and focus to its server when the list
                // changes order. Compose lazy lists reject duplicate keys, so every saved server
                // needs a distinct id.
                items(servers, key = { it.id }) { server ->
                    val isActive = active?.id == server.id
                    // A server with a blank name is shown by its address instead, here and in the
                    // delete dialog.
                    val shownName = server.name.ifBlank { server.url }
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Button(
                            onClick = {
                                if (!isActive) {
                                    repository.activate(server.id)
                                }
                            },
                            modifier = Modifier.weight(1f).focusHighlight(CircleShape),
                        ) {
                            // A filled circle marks the active server and an empty circle marks
                            // each of the others, so the state can be read without colour.
                            Text(if (isActive) "●  $shownName" else "○  $shownName")
                        }
                        Spacer(Modifier.size(12.dp))
                        OutlinedButton(
                            onClick = { onEdit(server) },
                            modifier = Modifier.focusHighlight(CircleShape),
                        ) { Text("Edit") }
                        Spacer(Modifier.size(12.dp))
                        OutlinedButton(
                            onClick = { pendingDelete = server },
                            modifier = Modifier.focusHighlight(CircleShape),
                        ) { Text("Delete") }
                    }
                }
            }
        }
    }

    // The dialog is shown while pendingDelete holds a server. Confirming deletes that server by id
    // and then clears pendingDelete. Cancelling or dismissing only clears it, so nothing is
    // removed.
    pendingDelete?.let { server ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(
                    onClick = { repository.deleteServer(server.id); pendingDelete = null },
                    modifier = Modifier.focusHighlight(CircleShape),
                ) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }, modifier = Modifier.focusHighlight(CircleShape)) {
                    Text("Cancel")
                }
            },
            title = { Text("Remove this server?") },
            text = { Text("Remove \"${server.name.ifBlank { server.url }}\" and its favourites?") },
        )
    }
}

/**
 * Adding or changing a server: what kind of subscription, the address (or the local playlist file),
 * and, for the kinds that need them, the MAC or a username and password.
 */
@Composable
fun ServerEditScreen(
    entry: ServerEntry,
    /** Whether Back and a Cancel button lead out of this screen. */
    cancellable: Boolean,
    onSaved: () -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    val repository = remember { Repository.get(context) }
    // This scope belongs to the composition, so a test or save launched in it is cancelled if the
    // screen leaves the composition.
    val scope = rememberCoroutineScope()

    // Each field is keyed on entry.id, so the form resets only when an entry with a different id
    // is passed in. Entries that share an id keep whatever was already typed.
    var name by remember(entry.id) { mutableStateOf(entry.name) }
    // A local playlist's URI never goes into the address field; it is held in fileUri instead, so
    // switching back to a link starts from an empty address.
    var address by remember(entry.id) { mutableStateOf(if (isLocalPlaylist(entry.url)) "" else entry.url) }
    // The file's URI is kept but never shown; its display name is shown instead.
    var isFile by remember(entry.id) { mutableStateOf(isLocalPlaylist(entry.url)) }
    var fileUri by remember(entry.id) { mutableStateOf(if (isLocalPlaylist(entry.url)) entry.url else "") }
    var fileName by remember(entry.id) {
        mutableStateOf(
            if (isLocalPlaylist(entry.url)) {
                // Uri.parse is inside runCatching as well. When no display name can be read, the
                // label from playlistAddressLabel is shown instead.
                runCatching { context.displayNameOf(Uri.parse(entry.url.trim())) }.getOrNull()
                    ?: playlistAddressLabel(entry.url)
            } else {
                ""
            },
        )
    }
    // A blank MAC is replaced by a random one once per entry id; because it is remembered,
    // recompositions do not make a new one.
    var mac by remember(entry.id) { mutableStateOf(entry.mac.ifBlank { PortalClient.randomMac() }) }
    var type by remember(entry.id) { mutableStateOf(entry.type) }
    var login by remember(entry.id) { mutableStateOf(entry.login.orEmpty()) }
    var password by remember(entry.id) { mutableStateOf(entry.password.orEmpty()) }
    // busy and the message are not keyed on entry.id, so they carry over if a different entry is
    // passed in while this screen stays in the composition.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var messageIsOk by remember { mutableStateOf(false) }

    if (cancellable) {
        // When the screen is not cancellable, no Back handler is registered here, and Back goes to
        // whatever handler comes next.
        BackHandler(onBack = onCancel)
    }

    // Keep read access to the picked file across restarts.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { picked ->
        if (picked != null) {
            // If the provider refuses a persistable grant, the failure is ignored and the picked
            // URI is still stored.
            runCatching { context.contentResolver.takePersistableUriPermission(picked, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            fileUri = picked.toString()
            // The file's display name is preferred; if there is none, the label made from the URI
            // is used.
            fileName = context.displayNameOf(picked) ?: playlistAddressLabel(picked.toString())
            // The file name fills the Name field only when it is blank, so a name the user typed
            // is never replaced.
            if (name.isBlank()) {
                name = fileName
            }
            // A new pick clears any earlier test result or error, because that result described
            // the previous file.
            message = ""
            messageIsOk = false
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The form is capped at 620dp wide and centred by the outer column, so fields do not
        // stretch across a wide TV screen.
        Column(Modifier.widthIn(max = 620.dp)) {
        // An id above zero means the entry already exists, so it is being edited; anything else
        // counts as adding.
        Text(if (entry.id > 0) "Edit server" else "Add a server", style = MaterialTheme.typography.headlineMedium)
        Text(
            "Enter the details exactly as your provider gave them to you.",
            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
            color = textMuted,
            style = MaterialTheme.typography.bodyMedium,
        )

        // The kind of line decides which fields follow.
        Text("What kind of subscription is this?", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(8.dp))
        // Each LineType gets a full-width button. The chosen one is filled, and picking a
        // different kind clears the message, because it may describe the old kind.
        for (choice in LineType.entries) {
            if (choice == type) {
                Button(
                    onClick = { type = choice },
                    modifier = Modifier.fillMaxWidth().focusHighlight(CircleShape),
                ) { Text(choice.label) }
            } else {
                OutlinedButton(
                    onClick = { type = choice; message = "" },
                    modifier = Modifier.fillMaxWidth().focusHighlight(CircleShape),
                ) { Text(choice.label) }
            }
            Spacer(Modifier.height(8.dp))
        }
        Spacer(Modifier.height(12.dp))

        TvTextField(
            value = name,
            onValueChange = { name = it },
            label = "Name (optional)",
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))

        // Only a playlist can be either a link or a local file.
        if (type == LineType.PLAYLIST) {
            Text("Where is the playlist?", style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(8.dp))
            // false is the link choice and true is the file choice. The filled button is the one
            // matching the current isFile.
            for (chooseFile in listOf(false, true)) {
                val label = if (chooseFile) "A file on this device" else "A link from my provider"
                if (chooseFile == isFile) {
                    Button(
                        onClick = { isFile = chooseFile },
                        modifier = Modifier.fillMaxWidth().focusHighlight(CircleShape),
                    ) { Text(label) }
                } else {
                    OutlinedButton(
                        onClick = { isFile = chooseFile; message = "" },
                        modifier = Modifier.fillMaxWidth().focusHighlight(CircleShape),
                    ) { Text(label) }
                }
                Spacer(Modifier.height(8.dp))
            }
            Spacer(Modifier.height(4.dp))
        }

        // The file block appears only for a playlist read from a file; every other case, including
        // a playlist link, uses the address field.
        if (type == LineType.PLAYLIST && isFile) {
            Text(if (fileName.isNotBlank()) "Chosen file" else "Playlist file", style = MaterialTheme.typography.bodyMedium)
            Text(
                fileName.ifBlank { "No file chosen yet." },
                modifier = Modifier.padding(top = 2.dp, bottom = 10.dp),
                color = if (fileName.isBlank()) textMuted else accent,
                style = MaterialTheme.typography.titleMedium,
            )
            // Launching the picker throws when no activity can open documents; that failure
            // becomes the error message instead of a crash.
            OutlinedButton(
                onClick = {
                    // Some devices have no document picker at all.
                    runCatching { picker.launch(PLAYLIST_FILE_TYPES) }.onFailure {
                        messageIsOk = false
                        message = "This device has no file picker, so a file cannot be chosen here. Use a link from your provider instead, or put the playlist somewhere it can be reached over the network."
                    }
                },
                modifier = Modifier.fillMaxWidth().focusHighlight(CircleShape),
            ) { Text(if (fileName.isBlank()) "Choose a file…" else "Choose a different file…") }
        } else {
            // This when has no else branch, so LineType has exactly these three kinds. A new kind
            // needs its own label and placeholder here.
            val (label, placeholder) = when (type) {
                LineType.STALKER -> "Portal address" to "http://portal.example.com:8080/c/"
                LineType.XTREAM -> "Panel address" to "http://panel.example.com:8080"
                LineType.PLAYLIST -> "Playlist address" to "http://provider.example/get.php?…"
            }
            TvTextField(value = address, onValueChange = { address = it }, label = label, modifier = Modifier.fillMaxWidth(), placeholder = placeholder)
        }
        Spacer(Modifier.height(12.dp))

        // Field sets by kind: Stalker gets a MAC, a playlist gets only a note, and the remaining
        // kind, Xtream, gets a username and password.
        if (type == LineType.STALKER) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TvTextField(value = mac, onValueChange = { mac = it }, label = "MAC address", modifier = Modifier.weight(1f))
                Spacer(Modifier.size(10.dp))
                // New swaps in a fresh random MAC from PortalClient, replacing whatever was typed.
                OutlinedButton(onClick = { mac = PortalClient.randomMac() }, modifier = Modifier.focusHighlight(CircleShape)) { Text("New") }
            }
        } else if (type == LineType.PLAYLIST) {
            // A playlist needs no further fields; a local file is read from where it was picked each time.
            val where = if (isFile) {
                "  The file is read again every time the app loads this line, so replacing it with a newer one is all it takes — but leave it where it is. The app remembers where you pointed it, not a copy of what was there."
            } else {
                ""
            }
            Text(
                "That is everything a playlist needs. Channels, films and series are worked out from the list itself, so how well they are separated depends on how your provider wrote it." + where,
                color = textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            TvTextField(value = login, onValueChange = { login = it }, label = "Username", modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
            TvTextField(value = password, onValueChange = { password = it }, label = "Password", modifier = Modifier.fillMaxWidth())
        }

        Spacer(Modifier.height(20.dp))

        // Test: check the details before saving them.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A second press while a test or save is running is ignored. Only a blank address is
            // checked before testing; the other checks happen on Save.
            Button(
                onClick = {
                    if (busy) return@Button
                    val candidate = currentEntry(entry, name, fileName, address, isFile, fileUri, mac, type, login, password)
                    if (candidate.url.isBlank()) { message = if (type == LineType.PLAYLIST && isFile) "Choose the playlist file first" else "Enter a portal address first"; messageIsOk = false; return@Button }
                    busy = true; message = ""
                    scope.launch {
                        // Any exception thrown by testServer becomes a failed outcome, and the
                        // message comes from that exception.
                        val outcome = runCatching { repository.testServer(candidate) }
                        // busy is cleared after the call returns or fails, so the button label and
                        // spinner reset in either case.
                        busy = false
                        messageIsOk = outcome.isSuccess
                        message = if (outcome.isSuccess) {
                            "The connection works."
                        } else {
                            // The exception's own message is shown as it is; "The connection
                            // failed." is used only when the exception has no message.
                            outcome.exceptionOrNull()?.message ?: "The connection failed."
                        }
                    }
                },
                modifier = Modifier.focusHighlight(CircleShape),
            ) { Text(if (busy) "Testing…" else "Test the connection") }
            // The spinner appears only while busy is true, which covers both a running test and
            // the check before saving a remote playlist.
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.padding(start = 12.dp).size(20.dp),
                    color = accent,
                    strokeWidth = 2.dp,
                )
            }
        }
        // Results are green-toned (accentSecondary) when messageIsOk is true and use danger
        // otherwise; a blank message takes no space.
        if (message.isNotBlank()) {
            Text(
                message,
                modifier = Modifier.padding(top = 12.dp),
                color = if (messageIsOk) accentSecondary else danger,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Spacer(Modifier.height(24.dp))

        Row(verticalAlignment = Alignment.Top) {
            // The checks run in order and the first match wins. For example, an Xtream entry with
            // a username but a blank password gets "A username and a password are required". A
            // link such as provider.example/list fails the last check, but any text containing
            // "://" passes it.
            Button(
                enabled = true,
                onClick = {
                    if (busy) return@Button
                    val candidate = currentEntry(entry, name, fileName, address, isFile, fileUri, mac, type, login, password)
                    val invalid = when {
                        candidate.url.isBlank() -> "An address is required"
                        candidate.type == LineType.STALKER && candidate.mac.isBlank() -> "A MAC address is required"
                        candidate.type == LineType.XTREAM && (candidate.login.isNullOrBlank() || candidate.password.isNullOrBlank()) -> "A username and a password are required"
                        candidate.type == LineType.PLAYLIST && isFile && candidate.url.isBlank() -> "Choose the playlist file first"
                        candidate.type == LineType.PLAYLIST && !isFile && !candidate.url.contains("://") -> "A playlist address must begin with http:// or https://"
                        else -> null
                    }
                    if (invalid != null) {
                        message = invalid
                        messageIsOk = false
                        return@Button
                    }
                    // A remote playlist may turn out to be an Xtream line; that is checked before saving.
                    if (candidate.type == LineType.PLAYLIST && !isLocalPlaylist(candidate.url)) {
                        busy = true; message = "Checking what kind of line this is…"
                        scope.launch {
                            // promoted returns null unless the address turns into an Xtream line
                            // that connects, so the plain playlist is saved whenever the upgrade
                            // fails.
                            repository.saveServer(promoted(candidate) ?: candidate)
                            busy = false
                            // onSaved runs only after saveServer has returned inside the
                            // coroutine, so the screen does not close before the save call
                            // finishes.
                            onSaved()
                        }
                    } else {
                        repository.saveServer(candidate); onSaved()
                    }
                },
                modifier = Modifier.weight(1f).focusHighlight(CircleShape),
            ) { Text("Save") }
            // Without cancellable, Save is the only way out of the form.
            if (cancellable) {
                Spacer(Modifier.size(12.dp))
                OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f).focusHighlight(CircleShape)) { Text("Cancel") }
            }
        }
        }
    }
}

/**
 * The entry as the form currently describes it. Testing and saving both read this one.
 * A blank name falls back to the file's name, then to the address.
 */
private fun currentEntry(
    entry: ServerEntry,
    name: String,
    fileName: String,
    address: String,
    isFile: Boolean,
    fileUri: String,
    mac: String,
    type: LineType,
    login: String,
    password: String,
): ServerEntry {
    // A playlist file uses the picked URI and every other case uses the typed address. Both are
    // trimmed, so whitespace alone counts as blank.
    val url = if (type == LineType.PLAYLIST && isFile) fileUri.trim() else address.trim()
    // copy keeps the id and every field not listed here. For example, a name of "  " with fileName
    // "list.m3u" becomes "list.m3u", and with both blank it becomes the url. Only Stalker keeps a
    // MAC, trimmed and upper-cased. For Stalker the login and password become null; for other
    // kinds, blank values become null.
    return entry.copy(
        name = name.trim().ifBlank { fileName.trim().ifBlank { url } },
        url = url,
        mac = if (type == LineType.STALKER) mac.trim().uppercase() else "",
        login = if (type == LineType.STALKER) null else login.trim().ifBlank { null },
        password = if (type == LineType.STALKER) null else password.trim().ifBlank { null },
        type = type,
    )
}

/**
 * A remote playlist whose address is really an Xtream line, turned into an Xtream entry if that
 * line connects. Returns null when the entry is not such a playlist or the connection fails.
 */
private suspend fun promoted(entry: ServerEntry): ServerEntry? {
    // Only playlists can be upgraded, so Stalker and Xtream entries return null right away.
    if (entry.type != LineType.PLAYLIST) {
        return null
    }

    // A local file is never checked, since only a remote address is passed to xtreamLineIn.
    if (isLocalPlaylist(entry.url)) {
        return null
    }

    // When xtreamLineIn finds no line in the address, the entry stays a playlist. Otherwise its
    // three parts become the new address, username and password.
    val (url, streamUser, streamPassword) = xtreamLineIn(entry.url) ?: return null
    // The id, name and other fields carry over unchanged; only the address, credentials and type
    // are replaced.
    val upgraded = entry.copy(url = url, login = streamUser, password = streamPassword, type = LineType.XTREAM)
    // Any failure to connect but a cancellation becomes null, and the caller then falls back to the plain playlist.
    // The upgraded entry is returned only after a connection succeeds.
    return runCatching { XtreamClient(upgraded.toXtreamConfig()).connect(true) }
        .onFailure { if (it is CancellationException) throw it }
        .map { upgraded }
        .getOrNull()
}

/** A picked document's display name, or null when it has none. */
private fun Context.displayNameOf(uri: Uri): String? = runCatching {
    // Only the display name column is queried. use closes the cursor, and a null cursor, an empty
    // result or a null name gives null. Any exception also gives null, and a blank name is treated
    // like a missing one.
    contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else null }
}.getOrNull()?.takeIf { it.isNotBlank() }
