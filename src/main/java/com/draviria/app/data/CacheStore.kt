/*
 * Caches a server's channel list and genres as compact JSON strings in the database cache table,
 * and its programme guide as a gzipped JSON file in a directory the caller passes in. Each reader
 * returns null when the entry is missing, older than maxAgeMs, unparseable or empty, so callers
 * can take null to mean the data must be fetched again. Writers skip empty input and swallow
 * exceptions, so a failed write leaves whatever was stored before. Each reader must use the same
 * short field keys its writer puts.
 */
package com.draviria.app.data

import com.draviria.app.portal.Channel
import com.draviria.app.portal.EpgEntry
import com.draviria.app.portal.Genre

import java.io.File
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import org.json.JSONArray
import org.json.JSONObject

// The channel list and genres are cached as JSON in the database cache table, keyed per server.
// The programme guide is stored as one gzipped JSON file per server. It is written to a
// temporary ".part" file first and then renamed over the old one, so an interrupted write
// does not leave a half-written guide behind.
object CacheStore {
    const val CHANNELS = "channels"
    const val EPG = "epg"
    const val GENRES = "genres"

    /**
     * For example, key(7, CHANNELS) gives "channels:7", so each server and data kind gets its own
     * cache row.
     */
    fun key(serverId: Long, what: String) = "$what:$serverId"

    fun readChannels(db: Database, serverId: Long, maxAgeMs: Long): List<Channel>? {
        val json = db.getCache(key(serverId, CHANNELS), maxAgeMs) ?: return null
        return runCatching {
            val a = JSONArray(json)
            buildList {
                for (i in 0 until a.length()) {
                    val o = a.optJSONObject(i) ?: continue
                    // writeChannels stores a null logo or genre as "", and optString also yields
                    // "" for a missing key, so both cases map back to null here.
                    val logo = o.optString("l").ifEmpty { null }
                    val genreId = o.optString("g").ifEmpty { null }
                    add(
                        Channel(
                            id = o.optString("i"), name = o.optString("n"),
                            number = o.optString("u"), cmd = o.optString("c"),
                            logo = logo, genreId = genreId,
                            adult = o.optBoolean("a", false), archive = o.optBoolean("r", false),
                            archiveDays = o.optInt("rd", 0),
                        )
                    )
                }
            }.ifEmpty { null }
        }.getOrNull()
    }

    fun writeChannels(db: Database, serverId: Long, channels: List<Channel>) {
        // Returning early on an empty list keeps the previously cached channels instead of
        // overwriting them with nothing.
        if (channels.isEmpty()) return
        runCatching {
            val a = JSONArray()
            channels.forEach {
                a.put(
                    JSONObject().put("i", it.id).put("n", it.name).put("u", it.number)
                        .put("c", it.cmd).put("l", it.logo ?: "").put("g", it.genreId ?: "")
                        .put("a", it.adult).put("r", it.archive).put("rd", it.archiveDays)
                )
            }
            db.putCache(key(serverId, CHANNELS), a.toString())
        }
    }

    fun readGenres(db: Database, serverId: Long, maxAgeMs: Long): List<Genre>? {
        val json = db.getCache(key(serverId, GENRES), maxAgeMs) ?: return null
        return runCatching {
            val a = JSONArray(json)
            (0 until a.length()).mapNotNull { i ->
                val o = a.optJSONObject(i) ?: return@mapNotNull null
                Genre(o.optString("i"), o.optString("t"), o.optBoolean("a", false))
            }.ifEmpty { null }
        }.getOrNull()
    }

    fun writeGenres(db: Database, serverId: Long, genres: List<Genre>) {
        if (genres.isEmpty()) return
        runCatching {
            val a = JSONArray()
            genres.forEach { a.put(JSONObject().put("i", it.id).put("t", it.title).put("a", it.adult)) }
            db.putCache(key(serverId, GENRES), a.toString())
        }
    }

    // ---- EPG: one gzipped file per server ----

    private const val KEEP_BACK_HOURS = 12L
    private const val KEEP_FORWARD_HOURS = 36L
    private const val PER_CHANNEL_CEILING = 80
    private const val TOTAL_LIMIT = 20_000

    private fun guideFile(dir: File, serverId: Long) = File(dir, "guide-$serverId.json.gz")

    /** When the guide was last written, or null if there is none. */
    fun epgWrittenAt(dir: File, serverId: Long): Long? =
        guideFile(dir, serverId).takeIf { it.exists() }?.lastModified()

    fun readEpg(dir: File, serverId: Long, maxAgeMs: Long): Map<String, List<EpgEntry>>? {
        val f = guideFile(dir, serverId)
        // The age comes from the file's modification time, which is refreshed each time writeEpg
        // replaces the file.
        if (!f.exists() || System.currentTimeMillis() - f.lastModified() > maxAgeMs) return null
        val json = runCatching {
            GZIPInputStream(f.inputStream().buffered(), 32 * 1024).use { it.readBytes().toString(Charsets.UTF_8) }
        }.getOrNull() ?: return null

        return runCatching {
            val o = JSONObject(json)
            val out = HashMap<String, List<EpgEntry>>()
            // Each top-level key is a channel cmd, and it becomes the entry's channelId.
            for (cmd in o.keys()) {
                val a = o.optJSONArray(cmd) ?: continue
                val list = (0 until a.length()).mapNotNull { j ->
                    val e = a.optJSONObject(j) ?: return@mapNotNull null
                    EpgEntry(
                        id = e.optString("i"), channelId = cmd, title = e.optString("t"),
                        description = e.optString("d").ifEmpty { null },
                        startMillis = e.optLong("s"), stopMillis = e.optLong("e"),
                        hasArchive = e.optBoolean("r", false),
                    )
                }
                // Channels whose arrays held no objects are left out, and a map with no channels
                // becomes null.
                if (list.isNotEmpty()) out[cmd] = list
            }
            out.ifEmpty { null }
        }.getOrNull()
    }

    fun writeEpg(dir: File, serverId: Long, epg: Map<String, List<EpgEntry>>) {
        if (epg.isEmpty()) return
        runCatching {
            val now = System.currentTimeMillis()
            val keepFrom = now - KEEP_BACK_HOURS * 3_600_000
            val keepTo = now + KEEP_FORWARD_HOURS * 3_600_000
            // Splits TOTAL_LIMIT across channels and clamps the result to 8..80. With 100
            // channels, 20000/100 = 200 is clamped to 80. With 3000 channels, 20000/3000 = 6 is
            // raised to 8, so if every channel fills 8 slots, the loop stops after 2500 channels.
            val perChannel = (TOTAL_LIMIT / epg.size.coerceAtLeast(1)).coerceIn(8, PER_CHANNEL_CEILING)

            var written = 0
            val root = JSONObject()
            for ((cmd, entries) in epg) {
                if (written >= TOTAL_LIMIT) break
                val a = JSONArray()
                // Sorting by start time means that, within the window, the earliest programmes are
                // the ones kept.
                for (e in entries.sortedBy { it.startMillis }) {
                    // The cap counts only entries actually added, because skipped entries are
                    // filtered on the next line.
                    if (a.length() >= perChannel) break
                    // Keeps any programme that overlaps the window from 12 hours before now to 36
                    // hours after now.
                    if (e.stopMillis < keepFrom || e.startMillis > keepTo) continue
                    a.put(
                        JSONObject().put("i", e.id).put("t", e.title)
                            .put("d", e.description ?: "").put("s", e.startMillis).put("e", e.stopMillis)
                            .put("r", e.hasArchive)
                    )
                }
                if (a.length() > 0) {
                    root.put(cmd, a)
                    written += a.length()
                }
            }
            // When every entry falls outside the window, nothing is written and the existing guide
            // file stays as it is.
            if (root.length() == 0) return@runCatching

            dir.mkdirs()
            val dest = guideFile(dir, serverId)
            val tmp = File(dir, dest.name + ".part")
            GZIPOutputStream(tmp.outputStream().buffered(), 32 * 1024).use {
                it.write(root.toString().toByteArray(Charsets.UTF_8))
            }
            // The old file is removed first because File.renameTo can fail when the target exists.
            // If the rename still fails, the temp file is deleted, which leaves no guide, so
            // readEpg returns null.
            if (dest.exists()) dest.delete()
            if (!tmp.renameTo(dest)) tmp.delete()
        }
    }

    /** Drop a server's guide. */
    fun forgetEpg(dir: File, serverId: Long) {
        // A missing file makes delete return false, and any exception is swallowed, so this is a
        // no-op when there is no guide.
        runCatching { guideFile(dir, serverId).delete() }
    }
}
