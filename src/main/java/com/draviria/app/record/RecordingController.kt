package com.draviria.app.record

import android.content.Context
import com.draviria.app.data.Prefs
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Saves exactly what is loading, without re-encoding, into a file in the
 * chosen recording storage. [RecordingDataSink], wrapped around the player's
 * media data source, feeds it the incoming stream bytes through [append].
 *
 * Guarantee: it never fills the device up. Starting needs a little more than
 * 1 GiB free, and recording stops on its own as soon as the storage drops
 * below 1 GiB free. On trouble only the copy stops.
 */
object RecordingController {

    private val _status = MutableStateFlow(RecordingStatus())
    val status: StateFlow<RecordingStatus> = _status.asStateFlow()

    private val lock = Any()
    @Volatile private var output: FileOutputStream? = null
    @Volatile private var file: File? = null
    @Volatile var bytes = 0L
        private set

    /** Check free space only this often. */
    private const val SPACE_CHECK_EVERY_BYTES = 8L * 1024 * 1024
    private var lastSpaceCheckedAt = 0L
    @Volatile private var title: String = ""

    /** Folder recordings are written to (the configured default storage). */
    fun directory(context: Context): File {
        val id = Prefs.get(context).recordingStorageId
        val dir = RecordingStorage.resolve(context, id).dir
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /** Every saved recording, across all storage places, newest first. */
    fun recordings(context: Context): List<File> = RecordingStorage.targets(context)
        .flatMap { it.dir.listFiles()?.toList().orEmpty() }
        .filter { it.isFile && it.length() > 0 }
        .sortedByDescending { it.lastModified() }

    val isActive: Boolean get() = output != null

    /** "<title> yyyy-MM-dd_HH-mm.<extension>" */
    fun fileNameFor(title: String, extension: String): String {
        // Locale.ROOT keeps ASCII digits whatever the device locale is. Names resolve only to the
        // minute.
        val stamp = SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.ROOT).format(Date())
        // Keeps letters, digits, space, dot, underscore and dash, then cuts to 60 characters. For
        // example "Live: News/HD!" becomes "Live NewsHD". If nothing is left, "recording" is used.
        val safe = title.replace(Regex("[^A-Za-z0-9 ._-]"), "").trim().take(60)
        return "${safe.ifBlank { "recording" }} $stamp.$extension"
    }

    /** Container matching what is already being fetched. */
    fun extensionFor(url: String?): String = when {
        (url ?: "").lowercase().substringBefore('?').let { it.endsWith(".mp4") || it.endsWith(".m4v") } -> "mp4"
        (url ?: "").lowercase().substringBefore('?').endsWith(".mkv") -> "mkv"
        else -> "ts"
    }

    /**
     * Start a new recording. Returns the target file, or null when recording
     * is already running, space is too low or the file can't be created (the
     * last two also set a human-readable message).
     */
    fun start(context: Context, title: String, url: String?): File? {
        synchronized(lock) {
            if (output != null) return null
            val dir = directory(context)
            val free = RecordingStorage.freeBytesAt(dir)
            // 1 GiB kept free plus 128 MiB of room to record into.
            if (free < 1_207_959_552L) {
                _status.value = RecordingStatus(
                    message = "Not enough space to record: ${RecordingStorage.humanBytes(free)} left, " +
                            "and ${RecordingStorage.humanBytes(1_073_741_824L)} is " +
                            "always kept free. Choose another storage in Settings, or delete a recording."
                )
                return null
            }
            val name = fileNameFor(title, extensionFor(url))
            var target = File(dir, name)
            // A second start with the same title in the same minute gets a number after the
            // stamp, so the recording saved under that name is never overwritten.
            var copy = 2
            while (target.exists()) target = File(dir, "${name.substringBeforeLast('.')} (${copy++}).${name.substringAfterLast('.')}")
            return try {
                output = FileOutputStream(target)
                file = target
                this.title = title
                // Counters restart at zero, so the size readout and the space checks count only
                // this recording.
                bytes = 0
                lastPublishedBytes = 0
                lastSpaceCheckedAt = 0
                _status.value = RecordingStatus(active = true, title = title, fileName = target.name)
                target
            } catch (e: IOException) {
                // If the constructor throws, output was never assigned. Clearing it here keeps
                // isActive false.
                output = null
                file = null
                _status.value = RecordingStatus(message = "Could not start recording: ${e.message}")
                null
            }
        }
    }

    /** Called with each chunk of loaded bytes. */
    fun append(buffer: ByteArray, offset: Int, length: Int) {
        // This reads the volatile without the lock. A stale non-null is checked again under the
        // lock at the next step.
        if (output == null) return // fast path without taking the lock
        // False when not recording, stopped for space, or failed. In those cases no active status
        // is published after finish.
        val written = synchronized(lock) {
            val stream = output ?: return@synchronized false
            try {
                stream.write(buffer, offset, length)
                bytes += length
                // The check runs once more than 8 MiB (8,388,608 bytes) has been written since the
                // last one. Between checks, free space can fall up to about that much plus one
                // chunk below the 1 GiB line.
                if (bytes - lastSpaceCheckedAt > SPACE_CHECK_EVERY_BYTES) {
                    lastSpaceCheckedAt = bytes
                    // Stop before the storage drops below the 1 GiB always kept free.
                    if (RecordingStorage.freeBytesAt(file) < 1_073_741_824L) {
                        // finish nulls output while the lock is still held, so later appends
                        // return at the fast path.
                        finish(
                            "Recording stopped: the storage is nearly full. " +
                                    "${RecordingStorage.humanBytes(1_073_741_824L)} is " +
                                    "always kept free so the device keeps working."
                        )
                        return@synchronized false
                    }
                }
                true
            } catch (e: IOException) {
                finish("Recording stopped: ${e.message}")
                false
            }
        }
        // Frequently enough for a live size readout, rarely enough not to spam
        // the UI from the network thread. Published under the lock, so a stop in between is seen.
        if (written && bytes - lastPublishedBytes > 1_000_000) synchronized(lock) {
            if (output == null) return
            lastPublishedBytes = bytes
            _status.value = RecordingStatus(
                active = true,
                title = title,
                fileName = file?.name ?: "",
                bytes = bytes
            )
        }
    }

    private var lastPublishedBytes = 0L

    fun stop() {
        // When nothing is recording, file is null and this only publishes "Recording stopped" with
        // active false.
        synchronized(lock) { finish(file?.let { "Recording saved as ${it.name}" } ?: "Recording stopped") }
    }

    private fun finish(message: String) {
        // Output is cleared before flushing. isActive turns false and appends stop even if flush
        // or close throws; runCatching swallows those errors.
        val stream = output
        output = null
        runCatching { stream?.flush() }
        runCatching { stream?.close() }
        val savedFile = file
        _status.value = RecordingStatus(
            active = false,
            title = title,
            fileName = savedFile?.name ?: "",
            bytes = savedFile?.length() ?: bytes,
            message = message
        )
        file = null
    }

    /** Clear a finished recording's message once it has been shown. */
    fun clearMessage() {
        // copy keeps the other fields, so an active recording still shows as active.
        _status.value = _status.value.copy(message = null)
    }
}

/** Readable size, e.g. "1.4 GB". */
fun formatSize(bytes: Long): String = when {
    // Decimal units, for example 45_300_000 gives "45 MB".
    bytes >= 1_000_000_000 -> "%.1f GB".format(Locale.ROOT, bytes / 1e9)
    bytes >= 1_000_000 -> "%.0f MB".format(Locale.ROOT, bytes / 1e6)
    bytes >= 1_000 -> "%.0f kB".format(Locale.ROOT, bytes / 1e3)
    else -> "$bytes B"
}
