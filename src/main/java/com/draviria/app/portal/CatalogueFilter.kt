package com.draviria.app.portal

/**
 * Filter and sort options for the catalogue.
 */
data class CatalogueFilter(
    val genre: String? = null,
    val decade: Int? = null,
    val sortBy: String = "added",
) {
    /**
     * True only when every field still holds its constructor default.
     */
    val isDefault: Boolean get() = genre == null && decade == null && sortBy == "added"
}

/** Sort keys for a catalogue grid. "added" = newest additions first. */
const val SORT_ADDED = "added"
const val SORT_NAME = "name"
const val SORT_RELEASED = "released"
const val SORT_RATING = "rating"

/**
 * Sentinel decade key meaning "released before the oldest real decade".
 * Packed into [CatalogueFilter.decade] so older films still get a
 * decade chip ("Before 1950").
 */
const val DECADE_OLDER = -1

/**
 * Decades further back than this from the newest one fold into a single
 * "Before …" chip instead of each getting their own.
 */
private const val DECADES_SHOWN = 4

// ---------------- extracting the facets, once per catalogue load ---------------

/** Year as a number, trimmed out of whatever the server wrote: "2019", "2019-04", "2019.". */
internal fun yearOf(item: PortalItem): Int? {
    val raw = item.year?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // The first four characters: a bare year, or a date's year.
    val y = raw.take(4).toIntOrNull() ?: return null
    return y.takeIf { it in 1900..2100 }
}

/** Decade start (1990 for 1990–1999), [DECADE_OLDER] for anything before [oldest]. */
fun decadeOf(item: PortalItem, oldest: Int): Int? {
    val y = yearOf(item) ?: return null
    val d = y - y % 10
    return if (d < oldest) DECADE_OLDER else d
}

/**
 * Genres as one item carries them, tidied; this is the one place that
 * knows how to tidy them, so every screen agrees.
 *
 * Returns the genres a chip would be built from — short and letter-bearing.
 */
internal fun genresOf(item: PortalItem): List<String> {
    val raw = item.genre?.trim()?.takeIf { it.isNotEmpty() && it != "0" } ?: return emptyList()
    return raw
        .split(*charArrayOf())
        .mapNotNull { tidyGenre(it) }
        .distinct()
}

private fun tidyGenre(piece: String): String? {
    val g = piece
        .trim()
        .trim(*charArrayOf())
        .trim()
    // A real genre is a short phrase with at least one letter.
    if (g.length < 2 || g.length > 40) return null
    if (g.none { it.isLetter() }) return null
    // Normalise casing so "action" and "ACTION" merge, without
    // shouting. "drame" → "Drame", "ACTION" → "Action".
    return g.lowercase()
        .replaceFirstChar { it.titlecase(java.util.Locale.ROOT) }
}

// Date formats accepted for `added`, tried in order: ISO first, then the
// day-first European form. All UTC: these panels don't say which zone
// they mean, and UTC is at least consistent.
private val DATE_PATTERNS = listOf(
    "yyyy-MM-dd HH:mm:ss",
    "yyyy-MM-dd'T'HH:mm:ss",
    "yyyy-MM-dd",
    "dd.MM.yyyy HH:mm:ss",
    "dd.MM.yyyy",
)

/**
 * An Xtream item's "added" timestamp in epoch millis, or null.
 *
 * `added` arrives as seconds-since-1970 or as a date string. Values from
 * 100000000000 up are taken as millis-since-1970, which is why
 * "100000000000" means March 1973 rather than November 5138. Dates more
 * than a year in the future clamp to null.
 */
internal fun addedAtFrom(value: String?): Long? {
    val raw = value?.trim()?.takeIf { it.isNotEmpty() && it != "0" } ?: return null
    raw.toLongOrNull()?.let { n ->
        val millis = if (n < 100_000_000_000L) n * 1000 else n
        val max = System.currentTimeMillis() + 365L * 24 * 3_600_000
        return millis.takeIf { it in 1..max }
    }
    for (pattern in DATE_PATTERNS) {
        val parsed = runCatching {
            java.text.SimpleDateFormat(pattern, java.util.Locale.US).apply {
                timeZone = java.util.TimeZone.getTimeZone("UTC")
            }.parse(raw)
        }.getOrNull()
        if (parsed != null) return parsed.time
    }
    return null
}

/**
 * The facets of a catalogue: its top genres and the decades it spans.
 */
fun facetsOf(items: List<PortalItem>): CatalogueFacets {
    if (items.isEmpty()) return CatalogueFacets()

    // Genre: on a catalogue of 200 or more items a genre needs at least
    // two items to earn a chip, otherwise one. At most forty chips, most
    // common first, ties by name.
    val genreCounts = HashMap<String, Int>()
    for (item in items) {
        for (g in genresOf(item)) {
            genreCounts[g] = (genreCounts[g] ?: 0) + 1
        }
    }
    val minCount = if (items.size >= 200) 2 else 1
    val genres = genreCounts.entries
        .filter { it.value >= minCount }
        .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        .take(40)
        .map { it.key }

    // Decades: the newest decade and the ones up to DECADES_SHOWN before
    // it, newest first, each only if some item falls in it.
    val years = items.mapNotNull(::yearOf)
    val decades = if (years.isEmpty()) {
        emptyList()
    } else {
        val newest = years.max()
        val newestDecade = newest - newest % 10
        val oldestDecade = newestDecade - DECADES_SHOWN * 10
        val present = years.map { it - it % 10 }.toSet()
        // Show every decade inside the range that's really there;
        // anything older folds into one "Before …" chip — but only if
        // something actually predates the range.
        val shown = (newestDecade downTo oldestDecade step 10).filter { it in present }
        if (years.any { it < oldestDecade }) shown + DECADE_OLDER else shown
    }

    return CatalogueFacets(genres, decades, items.any { it.addedAt != null })
}

/** The oldest real (non-sentinel) decade in a facet set, for labelling [DECADE_OLDER]. */
fun oldestDecade(facets: CatalogueFacets): Int =
    facets.decades.filter { it != DECADE_OLDER }.minOrNull() ?: Int.MIN_VALUE

// ------------------------- applying a filter to a list -------------------------

/**
 * The items a catalogue should show under [filter].
 *
 * The search matches the plain name, ignoring case.
 *
 * @param oldestDecade what [CatalogueFilter.decade] = [DECADE_OLDER]
 *   means, which is a relation between items and not something the
 *   filter can know on its own.
 */
fun applyCatalogueFilter(
    all: List<PortalItem>,
    search: String?,
    filter: CatalogueFilter,
    oldestDecade: Int = Int.MIN_VALUE,
): List<PortalItem> {
    val query = search?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }

    var out = all
    if (query != null) {
        out = out.filter { it.name.lowercase().contains(query) }
    }
    filter.genre?.let { g ->
        out = out.filter { item -> genresOf(item).any { it.equals(g, ignoreCase = true) } }
    }
    filter.decade?.let { d ->
        out = out.filter { decadeOf(it, oldestDecade) == d }
    }
    return sorted(out, filter.sortBy)
}

private fun sorted(items: List<PortalItem>, sortBy: String): List<PortalItem> = when (sortBy.lowercase()) {
    SORT_NAME -> items.sortedWith(compareBy { it.name.lowercase() })
    SORT_RELEASED -> items.sortedWith(
        compareByDescending<PortalItem> { yearOf(it) ?: Int.MIN_VALUE }.thenBy { it.name.lowercase() }
    )
    SORT_RATING -> items.sortedWith(
        compareByDescending<PortalItem> { ratingOf(it) ?: Double.NEGATIVE_INFINITY }.thenBy { it.name.lowercase() }
    )
    else -> {
        // Newest additions first when any item carries addedAt; when
        // none does, keep panel order rather than inventing one.
        if (items.any { it.addedAt != null }) {
            items.sortedWith(
                compareByDescending<PortalItem> { it.addedAt ?: Long.MIN_VALUE }.thenBy { it.name.lowercase() }
            )
        } else {
            items
        }
    }
}

/** Rating as a number, null when there isn't one worth sorting by. */
private fun ratingOf(item: PortalItem): Double? {
    val raw = item.rating?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // A decimal comma becomes a point; only the leading number is kept ("8/10" → 8).
    val n = raw.replace(',', '.').takeWhile { it.isDigit() || it == '.' }.toDoubleOrNull()
    return n?.takeIf { it > 0 }
}

// ------------------------------ labelling the chips ------------------------------

/** "Before 1950" for the sentinel (when something predates the oldest real decade), else "1990". */
fun decadeLabel(decade: Int, oldest: Int): String =
    if (decade == DECADE_OLDER) "Before $oldest" else "$decade"

fun thisDecade(): Int = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR).let { it - it % 10 }
