/*
 * Turns M3U playlist text into PlaylistEntry values and classifies them: it reads the guide
 * address from the header, sorts each entry into live, film or episode, pulls a series name,
 * season and episode number out of a title, and builds catch-up addresses. parse walks the lines
 * once. It holds the latest #EXTINF entry and the current group until an address line completes
 * that entry, and extinf splits each #EXTINF line into attributes and a title. kindOf uses
 * episodeIn as its last word, and catchupAddress reads the catch-up fields that extinf filled in.
 * The object holds only fixed patterns and word lists, so calls share no state.
 */
package com.draviria.app.portal

/** Parses M3U playlists with their #EXTINF attributes. */
object M3uParser {

    /**
     * extinf reads group 1 of each match as the attribute key, lower-cased, and group 2 as its
     * value, trimmed.
     */
    private val ATTRIBUTE = Regex("")

    // Title patterns capturing show name, season number and episode number.
    private val EPISODE_PATTERNS = listOf(
        Regex("", RegexOption.IGNORE_CASE),
        Regex("", RegexOption.IGNORE_CASE),
        Regex("""^(.*?)[\s._-]+Season\s*(\d{1,2})\s*Episode\s*(\d{1,3})\b.*$""", RegexOption.IGNORE_CASE),
    )

    // Address endings that mark a video file.
    private val VIDEO_EXTENSIONS = listOf(
        "", "", "", "", "", "", "", "", "",
    )

    // Group words naming films.
    private val FILM_WORDS = listOf("", "movie", "movies", "film", "filmer", "kino")

    /**
     * kindOf matches these as substrings of the lower-cased group and tries them before
     * FILM_WORDS, so a group such as "tv shows and movies" counts as series.
     */
    private val SERIES_WORDS = listOf("series", "serie", "serier", "tv show", "shows", "seasons")

    /** Guide address from the playlist's header line, when present. */
    fun guideUrlIn(text: String): String? {
        // Only the first line carrying the header prefix is searched; a playlist without one
        // yields null at once.
        val header = text.lineSequence().firstOrNull { it.startsWith("") } ?: return null
        // Each key in turn becomes a case-insensitive pattern over the header, and the first key
        // whose first group captures a non-blank value wins.
        val raw = listOf("", "", "")
            .firstNotNullOfOrNull { key ->
                Regex(key + "", RegexOption.IGNORE_CASE).find(header)?.groupValues?.getOrNull(1)
                    ?.trim()?.takeIf { value -> value.isNotBlank() }
            } ?: return null
        val first = raw.substringBefore(',')
        // The "http" prefix test also admits https; any other scheme gives null.
        return first.takeIf { it.startsWith("http", ignoreCase = true) }
    }

    /**
     * Returns one entry for each #EXTINF line that is followed, before the next #EXTINF or address
     * line, by a line containing "://". Entries keep the order of the file.
     */
    fun parse(text: String): List<PlaylistEntry> {
        val result = mutableListOf<PlaylistEntry>()
        // Set by an #EXTINF line and cleared by the next non-tag line, whether or not that line is
        // used. A second #EXTINF before any address replaces the first.
        var pendingInfo: PlaylistEntry? = null
        // Lasts until the next group line, and feeds extinf as the group for entries that name
        // none themselves.
        var currentGroup: String? = null

        for (rawLine in text.lineSequence()) {
            // Lines are trimmed, so indented tags and addresses with trailing spaces are matched
            // like the rest.
            val line = rawLine.trim()
            if (line.isEmpty()) continue

            when {
                line.startsWith("#EXTINF:", ignoreCase = true) -> {
                    // The group known so far goes in only as a fallback; a group-title attribute
                    // on the line wins.
                    pendingInfo = extinf(line, currentGroup)
                }
                line.startsWith("", ignoreCase = true) -> {
                    currentGroup = line.substringAfter(':').trim().ifEmpty { null }
                    // A group line between #EXTINF and its address fills the pending entry's group
                    // only when that entry had none.
                    pendingInfo = pendingInfo?.let { it.copy(group = it.group ?: currentGroup) }
                }
                // Other tags leave pendingInfo alone, so they may sit between #EXTINF and its
                // address.
                line.startsWith("#") -> Unit // other tags ignored
                else -> {
                    val info = pendingInfo
                    // A line without "://", such as a bare device path, is dropped along with its
                    // pending entry.
                    if (info != null && line.contains("://")) {
                        // The entry is built with an empty url, which is filled in only here.
                        result.add(info.copy(url = line))
                    }
                    pendingInfo = null
                }
            }
        }
        return result
    }

    /**
     * Returns an entry whose url is still empty; parse sets it with copy.
     */
    private fun extinf(line: String, fallbackGroup: String?): PlaylistEntry {
        val body = line.substringAfter(':')
        // Title follows the first comma after the last quote.
        val quote = body.lastIndexOf('"')
        // Searching from the last quote keeps commas inside quoted values from splitting early.
        // For `-1 tvg-name="A, B" group-title="News",BBC One` the split is the comma before "BBC
        // One"; with no quotes, `-1,Title` splits at its first comma.
        val splitAt = body.indexOf(',', startIndex = if (quote >= 0) quote else 0)
        val attrsPart = if (splitAt >= 0) body.substring(0, splitAt) else body
        // With no comma at all, the whole body is read as attributes and the title is empty, so
        // the name falls back below.
        val title = if (splitAt >= 0) body.substring(splitAt + 1).trim() else ""

        val attrs = HashMap<String, String>()
        for (m in ATTRIBUTE.findAll(attrsPart)) {
            // Keys are lower-cased, so attribute names match in any case; a repeated key keeps its
            // last value.
            attrs[m.groupValues[1].lowercase()] = m.groupValues[2].trim()
        }

        val fallbackTitle = attr(attrs, "")
        // A blank title falls back to fallbackTitle, then to an empty string.
        val name = title.ifBlank { fallbackTitle ?: "" }
        // The group prefers group-title, then group, then the playlist's current group. Catch-up
        // days keep only the digits of the value, so "7 days" gives 7; a value with no digits, or
        // one too long for an Int, gives 0.
        return PlaylistEntry(
            name,
            "",
            attr(attrs, "", ""),
            fallbackTitle,
            attr(attrs, "", "logo"),
            attr(attrs, "group-title", "group") ?: fallbackGroup,
            attr(attrs, "catchup", "", "catchup-type"),
            attr(attrs, "catchup-source"),
            attr(attrs, "catchup-days", "", "timeshift")
                ?.filter { it.isDigit() }?.toIntOrNull() ?: 0,
        )
    }

    /** First non-empty attribute among the given keys. */
    private fun attr(attrs: Map<String, String>, vararg keys: String): String? =
        keys.firstNotNullOfOrNull { attrs[it]?.takeIf(String::isNotEmpty) }

    /**
     * Classifies an entry as EPISODE, MOVIE or LIVE; any entry without an address or group signal
     * is LIVE.
     */
    fun kindOf(entry: PlaylistEntry): PlaylistKind {
        val rawHost = entry.url.substringBefore('?').lowercase()
        val group = entry.group.orEmpty().lowercase()

        // An Xtream address states what it opens in its own path.
        val byPath = when {
            // "/series/" is tested first, so an address containing both path parts counts as an
            // episode.
            rawHost.contains("/series/") -> PlaylistKind.EPISODE
            rawHost.contains("/movie/") -> PlaylistKind.MOVIE
            else -> null
        }
        // A video file ending marks a film.
        val byExtension = if (VIDEO_EXTENSIONS.any { rawHost.endsWith(it) }) PlaylistKind.MOVIE else null
        // Matching is by substring on the lower-cased group; a missing group is the empty string
        // here.
        val byLocation = when {
            SERIES_WORDS.any { group.contains(it) } -> PlaylistKind.EPISODE
            FILM_WORDS.any { group.contains(it) } -> PlaylistKind.MOVIE
            else -> null
        }

        // Address signals outrank the group name.
        val byUrl = when {
            // The path outranks the extension, which outranks the group. When all three are null
            // the method returns LIVE; otherwise a title that episodeIn can read turns the kind
            // into EPISODE, even for a film.
            byPath != null -> byPath
            byExtension != null -> byExtension
            else -> byLocation
        } ?: return PlaylistKind.LIVE
        // An episode marker in the name overrides it.
        return if (byUrl != PlaylistKind.LIVE && episodeIn(entry.name) != null) PlaylistKind.EPISODE else byUrl
    }

    /** Series name, season and episode number found in [title], or null. */
    fun episodeIn(title: String?): EpisodeName? {
        // Null, empty and all-blank titles give null without trying any pattern.
        val title = title?.trim().orEmpty()
        if (title.isEmpty()) return null
        for (pattern in EPISODE_PATTERNS) {
            // Patterns are tried in list order, and the first one whose groups all check out wins.
            val match = pattern.find(title) ?: continue
            // The show name is trimmed of surrounding whitespace before the emptiness check below.
            val show = match.groupValues[1].trim().trim(*charArrayOf())
            // The digit groups are short enough that toIntOrNull succeeds, so this fallback
            // applies only to a pattern whose groups hold something else.
            val season = match.groupValues[2].toIntOrNull() ?: continue
            val number = match.groupValues[3].toIntOrNull() ?: continue
            // A match that captures no show name is skipped in favour of the later patterns rather
            // than returned.
            if (show.isEmpty()) continue
            return EpisodeName(show, season, number)
        }
        // No pattern produced a show, season and episode.
        return null
    }

    /**
     * Address that replays [startSeconds, startSeconds + durationSeconds] of an
     * entry. Placeholders in the entry's catch-up source are substituted; without
     * one, the stream address gets utc/lutc parameters.
     */
    fun catchupAddress(entry: PlaylistEntry, startSeconds: Long, durationSeconds: Long): String? {
        // Without a stream address there is nothing to replay, even when a template exists.
        if (entry.url.isBlank()) return null
        val template = entry.catchupSource
        // For start 1000 and duration 3600, end is 4600. Every value here is in seconds.
        val end = startSeconds + durationSeconds
        // The current time in whole seconds, used for lutc and offset.
        val now = System.currentTimeMillis() / 1000L
        if (!template.isNullOrBlank()) {
            var address: String = template
            // Each pair is applied in list order, and every occurrence is replaced. With now 10000
            // and start 4000, offset becomes 6000.
            for ((key, value) in listOf(
                "\${start}" to startSeconds.toString(),
                "" to startSeconds.toString(),
                "\${timestamp}" to startSeconds.toString(),
                "\${start-timestamp}" to startSeconds.toString(),
                "{utc}" to startSeconds.toString(),
                "{start}" to startSeconds.toString(),
                "" to end.toString(),
                "\${utcend}" to end.toString(),
                "\${end-timestamp}" to end.toString(),
                "{utcend}" to end.toString(),
                "\${duration}" to durationSeconds.toString(),
                "{duration}" to durationSeconds.toString(),
                "\${offset}" to (now - startSeconds).toString(),
                "\${lutc}" to now.toString(),
                "{lutc}" to now.toString(),
            )) {
                // The result is then used as it stands if it contains "://"; otherwise it is
                // appended to the entry's stream address.
                address = address.replace(key, value)
            }
            // A bare tail joins onto the stream address.
            return if (address.contains("://")) address
            else entry.url.trimEnd(*charArrayOf()) + address
        }
        // Without a template, only the start and the current time are sent; durationSeconds plays
        // no part in this form.
        val utc = startSeconds
        val separator = if (entry.url.contains('?')) "&" else "?"
        return "${entry.url}${separator}utc=$utc&lutc=${now}"
    }
}
