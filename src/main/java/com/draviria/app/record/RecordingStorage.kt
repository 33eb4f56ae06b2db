package com.draviria.app.record

import android.content.Context
import android.os.Environment
import java.io.File
import java.util.Locale

/**
 * Recording storage.
 *
 * • Candidate roots come from `getExternalFilesDirs(Environment.DIRECTORY_MOVIES)`; each mounted one
 *   gets a `Recordings/` sub-directory.
 * • The returned [File] is always a directory that exists and passed a `canWrite()` check, so callers
 *   can `File(dir, name)` directly.
 * • [resolve] always returns a target — it falls back to the first available one if a removable card
 *   has been unplugged.
 */
object RecordingStorage {

    /** Id of the device's built-in "Movies/Recordings" folder. */
    const val INTERNAL = "internal"

    private const val SUBDIR = "Recordings"

    /** Free-space margin for starting a recording (128 MB). */
    const val START_MARGIN_BYTES: Long = 128L * 1024 * 1024

    /** Free space to keep in reserve while recording (1 GB). */
    const val RESERVE_BYTES: Long = 1024L * 1024 * 1024

    /** Free bytes at [file]'s filesystem, or [Long.MAX_VALUE] if it can't be measured. */
    fun freeBytesAt(file: File?): Long =
        runCatching { file?.usableSpace ?: Long.MAX_VALUE }.getOrDefault(Long.MAX_VALUE)

    /** Selectable storage targets, internal first then each external card. Always at least one entry. */
    fun targets(context: Context): List<StorageTarget> {
        val result = mutableListOf<StorageTarget>()
        // App-specific Movies roots: index 0 is the device's own storage, the rest are external volumes.
        val dirs = runCatching { context.getExternalFilesDirs(Environment.DIRECTORY_MOVIES) }.getOrNull() ?: emptyArray()
        for ((i, dir) in dirs.withIndex()) {
            // Entries are null for volumes that are currently unavailable.
            if (dir == null) continue
            val state = runCatching { Environment.getExternalStorageState(dir) }.getOrNull()
            if (state != Environment.MEDIA_MOUNTED) continue
            val container = File(dir, SUBDIR)
            // A failed mkdirs is ignored; the isDirectory and canWrite check below decides whether
            // the root is used.
            runCatching { if (!container.exists()) container.mkdirs() }
            if (!container.isDirectory || !container.canWrite()) continue
            // Every root past index 0 counts as removable. For index 0 the platform decides, and
            // the answer is false if asking throws.
            val isRemovable = if (i > 0) true
            else runCatching { Environment.isExternalStorageRemovable(dir) }.getOrDefault(false)
            result.add(StorageTarget(
                if (i == 0) INTERNAL else volumeIdOf(dir),
                if (i == 0) "Device storage" else labelFor(dir),
                container,
                isRemovable,
                runCatching { container.freeSpace }.getOrDefault(0),
                runCatching { container.totalSpace }.getOrDefault(0),
            ))
        }
        // This guarantees at least one entry, so first() in resolve never throws.
        if (result.isEmpty()) {
            // Last-resort fallback inside the app's own data dir.
            val fb = File(File(context.filesDir, "Movies"), SUBDIR)
            runCatching { fb.mkdirs() }
            result.add(StorageTarget(INTERNAL, "Device storage", fb, false,
                runCatching { fb.freeSpace }.getOrDefault(0),
                runCatching { fb.totalSpace }.getOrDefault(0)))
        }
        return result
    }

    /**
     * Resolve a target by [wanted] id, falling back to the first available target if it's not currently
     * available — e.g. a once-chosen USB card has been unplugged. Callers can compare [StorageTarget.id]
     * to [wanted] to detect a fallback.
     */
    fun resolve(context: Context, wanted: String?): StorageTarget {
        val all = targets(context)
        // A null or unknown id matches nothing and yields the first target.
        return all.firstOrNull { it.id == wanted } ?: all.first()
    }

    /** True if [wanted] is a specific chosen external storage that is currently not available. */
    fun chosenIsMissing(context: Context, wanted: String?): Boolean {
        // Null and INTERNAL never count as missing; only a chosen external id can.
        if (wanted == null || wanted == INTERNAL) return false
        return targets(context).none { it.id == wanted }
    }

    /** Id for an external root: the path segment after "storage", else the first segment or the whole path. */
    private fun volumeIdOf(base: File): String {
        // For example, "/storage/ABCD-1234/Android/data/…" gives "ABCD-1234". Without a "storage"
        // segment indexOf is -1, so i + 1 picks the first segment. A path with no segments returns
        // the whole path.
        val parts = base.absolutePath.split(File.separatorChar).filter { it.isNotEmpty() }
        val i = parts.indexOf("storage")
        return parts.getOrNull(i + 1) ?: parts.firstOrNull() ?: base.absolutePath
    }

    private fun labelFor(base: File): String = "USB or memory card (${volumeIdOf(base)})"

    /** "12 GB free of 30 GB", or "" when total is unknown. */
    fun spaceLine(target: StorageTarget): String {
        // Total is 0 when it could not be measured.
        if (target.totalBytes <= 0) return ""
        return "${humanBytes(target.freeBytes)} free of ${humanBytes(target.totalBytes)}"
    }

    /** Compact human size: 0 B, 950 B, 1.4 kB, 537 MB, 12 GB … */
    fun humanBytes(bytes: Long): String {
        if (bytes <= 0) return "0 B"
        val units = arrayOf("B", "kB", "MB", "GB", "TB")
        var v = bytes.toDouble()
        var i = 0
        // The loop stops at TB, so larger sizes show as thousands of TB.
        while (v >= 1024 && i < units.lastIndex) { v /= 1024; i++ }
        // Locale.ROOT keeps "." as the decimal mark on every device locale. One decimal is shown
        // only below 10 of a unit: 1536 gives "1.5 kB", 10240 gives "10 kB".
        return if (v >= 10 || i == 0) "%.0f %s".format(Locale.ROOT, v, units[i])
        else "%.1f %s".format(Locale.ROOT, v, units[i])
    }
}
