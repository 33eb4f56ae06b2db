/*
 * Keeps the app's local state in one SQLite database, reached through a single process-wide helper
 * returned by get(). Each section pairs write methods, which fill ContentValues, with read methods
 * that turn cursor rows into entry objects through private Cursor extension functions. The
 * favorites, resume and scheduled rows point at a server only through a server_id column with no
 * foreign key, so deleteServer clears them itself. The favorites, resume and cache tables replace
 * on conflict, so saving an existing key overwrites the earlier row instead of failing. Any schema
 * change needs a higher VERSION, a step in onUpgrade and the same change in onCreate.
 */
package com.draviria.app.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * SQLite persistence. Stores servers, favourites, resume points, scheduled
 * recordings and the lightweight browse cache.
 */
class Database(context: Context) :
    SQLiteOpenHelper(context.applicationContext, NAME, null, VERSION) {

    companion object {
        private const val NAME = "streamplayer.db"
        private const val VERSION = 4

        @Volatile private var instance: Database? = null
        /**
         * Double-checked locking: the fast path reads without a lock, and the second check inside
         * synchronized stops two threads racing on the first call from building two helpers. The
         * context passed on later calls is ignored.
         */
        fun get(context: Context): Database =
            instance ?: synchronized(this) {
                instance ?: Database(context).also { instance = it }
            }

        /**
         * Shared by onCreate and the version-2 upgrade step. IF NOT EXISTS keeps the statement
         * harmless when the table is already there. New rows get status 'scheduled' unless a
         * status is supplied.
         */
        private const val SCHEDULE_TABLE = """
            CREATE TABLE IF NOT EXISTS scheduled (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                server_id INTEGER NOT NULL,
                channel_id TEXT NOT NULL,
                channel_name TEXT NOT NULL,
                cmd TEXT NOT NULL,
                title TEXT NOT NULL,
                start_ms INTEGER NOT NULL,
                stop_ms INTEGER NOT NULL,
                status TEXT NOT NULL DEFAULT 'scheduled',
                note TEXT
            )
        """
    }

    /**
     * Runs only for a brand-new database and builds the version-4 schema directly, and onUpgrade
     * is not run afterwards. That is why columns added by upgrades, such as servers.type and the
     * adult flags, also have to appear here.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE servers (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                name TEXT NOT NULL,
                url TEXT NOT NULL,
                mac TEXT NOT NULL,
                login TEXT,
                password TEXT,
                sort_order INTEGER NOT NULL DEFAULT 0,
                type TEXT NOT NULL DEFAULT 'stalker'
            )
            """.trimIndent()
        )
        // With UNIQUE(server_id, kind, item_id) ON CONFLICT REPLACE, a second favourite for the
        // same item deletes the old row and inserts a new one, so its id and created_at change.
        db.execSQL(
            """
            CREATE TABLE favorites (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                server_id INTEGER NOT NULL,
                kind TEXT NOT NULL,
                item_id TEXT NOT NULL,
                name TEXT NOT NULL,
                poster TEXT,
                cmd TEXT,
                category_id TEXT,
                adult INTEGER NOT NULL DEFAULT 0,
                created_at INTEGER NOT NULL,
                UNIQUE(server_id, kind, item_id) ON CONFLICT REPLACE
            )
            """.trimIndent()
        )
        // The composite primary key allows one resume row per server and item key. A later save
        // replaces the whole row.
        db.execSQL(
            """
            CREATE TABLE resume (
                server_id INTEGER NOT NULL,
                item_key TEXT NOT NULL,
                name TEXT NOT NULL,
                subtitle TEXT,
                poster TEXT,
                cmd TEXT,
                episode INTEGER,
                position_ms INTEGER NOT NULL DEFAULT 0,
                duration_ms INTEGER NOT NULL DEFAULT 0,
                adult INTEGER NOT NULL DEFAULT 0,
                updated_at INTEGER NOT NULL,
                PRIMARY KEY(server_id, item_key) ON CONFLICT REPLACE
            )
            """.trimIndent()
        )
        db.execSQL(SCHEDULE_TABLE)
        // cache_key is the primary key, and updated_at holds the epoch milliseconds written by
        // putCache, which getCache uses to judge staleness.
        db.execSQL(
            """
            CREATE TABLE cache (
                cache_key TEXT PRIMARY KEY,
                payload TEXT NOT NULL,
                updated_at INTEGER NOT NULL
            )
            """.trimIndent()
        )
    }

    /**
     * The steps add up, so each one applies to every older version. For example, moving from 1 to
     * 4 creates scheduled, adds servers.type, then adds both adult columns, in that order.
     * Existing rows take the defaults 'stalker' and 0.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) db.execSQL(SCHEDULE_TABLE)
        if (oldVersion < 3) db.execSQL("ALTER TABLE servers ADD COLUMN type TEXT NOT NULL DEFAULT 'stalker'")
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE favorites ADD COLUMN adult INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE resume ADD COLUMN adult INTEGER NOT NULL DEFAULT 0")
        }
    }

    // ---- Servers -------------------------------------------------------

    fun listServers(): List<ServerEntry> {
        val out = ArrayList<ServerEntry>()
        // Sorts by sort_order and breaks ties by id, so servers with equal order stay in insertion
        // order.
        readableDatabase.query("servers", null, null, null, null, null, "sort_order ASC, id ASC")
            .use { while (it.moveToNext()) out += it.toServer() }
        return out
    }

    fun getServer(id: Long): ServerEntry? =
        readableDatabase.query("servers", null, "id = ?", arrayOf(id.toString()), null, null, null)
            .use { if (it.moveToFirst()) it.toServer() else null }

    /**
     * Upserts by id. A positive id runs an update and returns that same id even if no row matched.
     * Otherwise the row is inserted and the new row id is returned, or -1 if the insert fails.
     */
    fun saveServer(entry: ServerEntry): Long {
        val cv = ContentValues().apply {
            put("name", entry.name)
            put("url", entry.url)
            put("mac", entry.mac)
            put("login", entry.login)
            put("password", entry.password)
            put("sort_order", entry.sortOrder)
            put("type", entry.type.key)
        }
        return if (entry.id > 0) {
            writableDatabase.update("servers", cv, "id = ?", arrayOf(entry.id.toString()))
            entry.id
        } else {
            writableDatabase.insert("servers", null, cv)
        }
    }

    /**
     * Deletes the server's favorites, resume and scheduled rows by server_id, because the schema
     * does not cascade. Cache rows carry no server_id and are left in place.
     */
    fun deleteServer(id: Long) {
        writableDatabase.delete("servers", "id = ?", arrayOf(id.toString()))
        writableDatabase.delete("favorites", "server_id = ?", arrayOf(id.toString()))
        writableDatabase.delete("resume", "server_id = ?", arrayOf(id.toString()))
        writableDatabase.delete("scheduled", "server_id = ?", arrayOf(id.toString()))
    }

    /**
     * login, password and type can be NULL. A NULL type is handed to LineType.fromKey as null.
     */
    private fun Cursor.toServer() = ServerEntry(
        id = getLong(getColumnIndexOrThrow("id")),
        name = getString(getColumnIndexOrThrow("name")),
        url = getString(getColumnIndexOrThrow("url")),
        mac = getString(getColumnIndexOrThrow("mac")),
        login = getStringOrNull("login"),
        password = getStringOrNull("password"),
        sortOrder = getInt(getColumnIndexOrThrow("sort_order")),
        type = LineType.fromKey(getStringOrNull("type")),
    )

    // ---- Favorites -----------------------------------------------------

    fun listFavorites(serverId: Long, kind: FavoriteKind? = null): List<FavoriteEntry> {
        // The where clause and its argument list are built together so the placeholders and values
        // stay in the same order. The kind filter is added only when kind is given.
        val where = StringBuilder("server_id = ?")
        val args = arrayListOf(serverId.toString())
        if (kind != null) {
            where.append(" AND kind = ?")
            args += kind.name
        }
        val out = ArrayList<FavoriteEntry>()
        // Newest favourites come first.
        readableDatabase.query(
            "favorites", null, where.toString(), args.toTypedArray(),
            null, null, "created_at DESC",
        ).use {
            while (it.moveToNext()) {
                out += FavoriteEntry(
                    id = it.getLong(it.getColumnIndexOrThrow("id")),
                    serverId = it.getLong(it.getColumnIndexOrThrow("server_id")),
                    kind = runCatching {
                        FavoriteKind.valueOf(it.getString(it.getColumnIndexOrThrow("kind")))
                    }.getOrDefault(FavoriteKind.MOVIE),
                    itemId = it.getString(it.getColumnIndexOrThrow("item_id")),
                    name = it.getString(it.getColumnIndexOrThrow("name")),
                    poster = it.getStringOrNull("poster"),
                    cmd = it.getStringOrNull("cmd").orEmpty(),
                    categoryId = it.getStringOrNull("category_id"),
                    adult = it.getInt(it.getColumnIndexOrThrow("adult")) != 0,
                    createdAt = it.getLong(it.getColumnIndexOrThrow("created_at")),
                )
            }
        }
        return out
    }

    /**
     * Fetches only the id column with limit "1". The result is true when at least one matching row
     * exists.
     */
    fun isFavorite(serverId: Long, kind: FavoriteKind, itemId: String): Boolean =
        readableDatabase.query(
            "favorites", arrayOf("id"),
            "server_id = ? AND kind = ? AND item_id = ?",
            arrayOf(serverId.toString(), kind.name, itemId), null, null, null, "1",
        ).use { it.moveToFirst() }

    fun addFavorite(entry: FavoriteEntry) {
        val cv = ContentValues().apply {
            put("server_id", entry.serverId)
            put("kind", entry.kind.name)
            put("item_id", entry.itemId)
            put("name", entry.name)
            put("poster", entry.poster)
            put("cmd", entry.cmd)
            put("category_id", entry.categoryId)
            put("adult", if (entry.adult) 1 else 0)
            put("created_at", entry.createdAt)
        }
        // CONFLICT_REPLACE together with the table's UNIQUE constraint means re-adding an item
        // replaces its row, including created_at, which moves it within listFavorites ordering.
        writableDatabase.insertWithOnConflict("favorites", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun removeFavorite(serverId: Long, kind: FavoriteKind, itemId: String) {
        writableDatabase.delete(
            "favorites",
            "server_id = ? AND kind = ? AND item_id = ?",
            arrayOf(serverId.toString(), kind.name, itemId),
        )
    }

    // ---- Resume + recent ----------------------------------------------

    fun saveResume(entry: ResumeEntry) {
        val cv = ContentValues().apply {
            put("server_id", entry.serverId)
            put("item_key", entry.itemKey)
            put("name", entry.name)
            put("subtitle", entry.subtitle)
            put("poster", entry.poster)
            put("cmd", entry.cmd)
            // episode is written only when non-null. Because the insert replaces the whole row, a
            // null episode leaves the column NULL even if an earlier save had a value.
            entry.episode?.let { put("episode", it) }
            put("position_ms", entry.positionMs)
            put("duration_ms", entry.durationMs)
            put("adult", if (entry.adult) 1 else 0)
            put("updated_at", entry.updatedAt)
        }
        // The existing row for the same (server_id, item_key) is replaced.
        writableDatabase.insertWithOnConflict("resume", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getResume(serverId: Long, itemKey: String): ResumeEntry? =
        readableDatabase.query(
            "resume", null, "server_id = ? AND item_key = ?",
            arrayOf(serverId.toString(), itemKey), null, null, null, "1",
        ).use { if (it.moveToFirst()) it.toResume() else null }

    /**
     * Returns at most limit rows, most recently updated first. The limit goes to the query as a
     * string.
     */
    fun listResume(serverId: Long, limit: Int = 40): List<ResumeEntry> {
        val out = ArrayList<ResumeEntry>()
        readableDatabase.query(
            "resume", null, "server_id = ?", arrayOf(serverId.toString()),
            null, null, "updated_at DESC", limit.toString(),
        ).use { while (it.moveToNext()) out += it.toResume() }
        return out
    }

    fun clearResume(serverId: Long, itemKey: String) {
        writableDatabase.delete(
            "resume", "server_id = ? AND item_key = ?",
            arrayOf(serverId.toString(), itemKey),
        )
    }

    /**
     * getColumnIndex returns -1 instead of throwing when episode is absent. The isNull check
     * matters because getInt on a NULL value would yield 0 rather than null.
     */
    private fun Cursor.toResume(): ResumeEntry {
        val episodeIdx = getColumnIndex("episode")
        return ResumeEntry(
            serverId = getLong(getColumnIndexOrThrow("server_id")),
            itemKey = getString(getColumnIndexOrThrow("item_key")),
            name = getString(getColumnIndexOrThrow("name")),
            subtitle = getStringOrNull("subtitle"),
            poster = getStringOrNull("poster"),
            cmd = getStringOrNull("cmd").orEmpty(),
            episode = if (episodeIdx >= 0 && !isNull(episodeIdx)) getInt(episodeIdx) else null,
            positionMs = getLong(getColumnIndexOrThrow("position_ms")),
            durationMs = getLong(getColumnIndexOrThrow("duration_ms")),
            adult = getInt(getColumnIndexOrThrow("adult")) != 0,
            updatedAt = getLong(getColumnIndexOrThrow("updated_at")),
        )
    }

    // ---- Lightweight cache --------------------------------------------

    fun putCache(key: String, payload: String) {
        val cv = ContentValues().apply {
            put("cache_key", key)
            put("payload", payload)
            // The timestamp is the wall-clock time of the write, not of the payload's source.
            put("updated_at", System.currentTimeMillis())
        }
        writableDatabase.insertWithOnConflict("cache", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Cached payload if not older than [maxAgeMs], else null. */
    fun getCache(key: String, maxAgeMs: Long): String? =
        readableDatabase.query(
            "cache", null, "cache_key = ?", arrayOf(key), null, null, null, "1",
        ).use { c ->
            if (!c.moveToFirst()) return null
            // If the row was written 300000 ms ago, maxAgeMs 600000 returns the payload and
            // maxAgeMs 60000 returns null. A stale row is not deleted. The earlier return null
            // leaves getCache from inside use, which still closes the cursor.
            val age = System.currentTimeMillis() -
                c.getLong(c.getColumnIndexOrThrow("updated_at"))
            if (age > maxAgeMs) null else c.getString(c.getColumnIndexOrThrow("payload"))
        }

    /**
     * Returns the stored timestamp whatever its age, or null when the key is absent.
     */
    fun cacheUpdatedAt(key: String): Long? =
        readableDatabase.query(
            "cache", arrayOf("updated_at"), "cache_key = ?", arrayOf(key), null, null, null, "1",
        ).use { if (it.moveToFirst()) it.getLong(0) else null }

    /**
     * Removes every cache row. The other tables are not touched.
     */
    fun clearCache() {
        writableDatabase.delete("cache", null, null)
    }

    /** Deletes every server, favourite, resume point, scheduled recording and
     *  cached listing in one transaction. */
    fun wipe() {
        val db = writableDatabase
        db.beginTransaction()
        // If any delete throws, setTransactionSuccessful is skipped, so endTransaction in finally
        // rolls back all five deletes.
        try {
            db.delete("scheduled", null, null)
            db.delete("resume", null, null)
            db.delete("favorites", null, null)
            db.delete("cache", null, null)
            db.delete("servers", null, null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // ---- Recording schedule -------------------------------------------

    fun listScheduled(): List<ScheduledRecording> {
        val out = ArrayList<ScheduledRecording>()
        // The recording that starts soonest comes first.
        readableDatabase.query("scheduled", null, null, null, null, null, "start_ms ASC")
            .use { while (it.moveToNext()) out += it.toScheduled() }
        return out
    }

    fun getScheduled(id: Long): ScheduledRecording? =
        readableDatabase.query("scheduled", null, "id = ?", arrayOf(id.toString()), null, null, null)
            .use { if (it.moveToFirst()) it.toScheduled() else null }

    /**
     * Uses the same upsert pattern as saveServer. A positive id updates and returns that id, and
     * otherwise the new row id comes from insert.
     */
    fun saveScheduled(entry: ScheduledRecording): Long {
        val cv = ContentValues().apply {
            put("server_id", entry.serverId)
            put("channel_id", entry.channelId)
            put("channel_name", entry.channelName)
            put("cmd", entry.cmd)
            put("title", entry.title)
            put("start_ms", entry.startMillis)
            put("stop_ms", entry.stopMillis)
            put("status", entry.status)
            put("note", entry.note)
        }
        return if (entry.id > 0) {
            writableDatabase.update("scheduled", cv, "id = ?", arrayOf(entry.id.toString()))
            entry.id
        } else {
            writableDatabase.insert("scheduled", null, cv)
        }
    }

    fun deleteScheduled(id: Long) {
        writableDatabase.delete("scheduled", "id = ?", arrayOf(id.toString()))
    }

    /**
     * Changes only status and note, leaving the times, channel and title as they are. A null note
     * clears the stored note.
     */
    fun setScheduledStatus(id: Long, status: String, note: String?) {
        val cv = ContentValues().apply {
            put("status", status)
            put("note", note)
        }
        writableDatabase.update("scheduled", cv, "id = ?", arrayOf(id.toString()))
    }

    /**
     * status is read back as the raw stored string, with no check against known values.
     */
    private fun Cursor.toScheduled() = ScheduledRecording(
        id = getLong(getColumnIndexOrThrow("id")),
        serverId = getLong(getColumnIndexOrThrow("server_id")),
        channelId = getString(getColumnIndexOrThrow("channel_id")),
        channelName = getString(getColumnIndexOrThrow("channel_name")),
        cmd = getString(getColumnIndexOrThrow("cmd")),
        title = getString(getColumnIndexOrThrow("title")),
        startMillis = getLong(getColumnIndexOrThrow("start_ms")),
        stopMillis = getLong(getColumnIndexOrThrow("stop_ms")),
        status = getString(getColumnIndexOrThrow("status")),
        note = getStringOrNull("note"),
    )
}
