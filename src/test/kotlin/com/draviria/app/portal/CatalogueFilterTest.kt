/*
 * Checks the catalogue helpers on four films with mixed year, added and rating formats: decade
 * facets with the folded older chip, the four sort orders, trimmed case-insensitive search, and
 * the reading of added dates.
 */
package com.draviria.app.portal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CatalogueFilterTest {
    private fun film(name: String, year: String?, added: Long? = null, rating: String? = null) =
        PortalItem(id = name, cmd = name, name = name, year = year, addedAt = added, rating = rating)

    private val films = listOf(
        film("Alpha", "2021-04", added = 3, rating = "6,5"),
        film("beta", "1999", added = 1, rating = "8/10"),
        film("Gamma", "1941", added = 2),
        film("Delta", "abc"),
    )

    @Test
    fun `decades span the newest four and fold older years into one chip`() {
        val facets = facetsOf(films)
        // 2021 falls in 2020 and 1999 in 1990; 1941 lies before the newest four decades counted
        // back from 2020, so it folds into DECADE_OLDER, labelled Before 1990; Delta's year abc
        // gives no decade.
        assertEquals(listOf(2020, 1990, DECADE_OLDER), facets.decades)
        val oldest = oldestDecade(facets)
        assertEquals("Before 1990", decadeLabel(DECADE_OLDER, oldest))
        assertEquals(listOf("Gamma"), applyCatalogueFilter(films, null, CatalogueFilter(decade = DECADE_OLDER), oldest).map { it.name })
        assertNull(decadeOf(films[3], oldest))
    }

    @Test
    fun `sorts by addition, name, release and rating, and searches ignoring case`() {
        fun names(sort: String, search: String? = null) = applyCatalogueFilter(films, search, CatalogueFilter(sortBy = sort)).map { it.name }
        // Added times sort newest first (3, 2, 1) and Delta, with no value, comes last; the
        // ratings 6,5 and 8/10 read as 6.5 and 8, so beta leads the rating order and the unrated
        // films follow.
        assertEquals(listOf("Alpha", "Gamma", "beta", "Delta"), names(SORT_ADDED))
        assertEquals(listOf("Alpha", "beta", "Delta", "Gamma"), names(SORT_NAME))
        assertEquals(listOf("Alpha", "beta", "Gamma", "Delta"), names(SORT_RELEASED))
        assertEquals(listOf("beta", "Alpha", "Delta", "Gamma"), names(SORT_RATING))
        assertEquals(listOf("beta"), names(SORT_NAME, " BET "))
    }

    @Test
    fun `added dates read as seconds, millis or dates, never far in the future`() {
        // Ten digits are read as seconds and multiplied by 1000, twelve digits are kept as millis,
        // and 02.01.1970 is one day after the epoch.
        assertEquals(1_000_000_000_000L, addedAtFrom("1000000000"))
        assertEquals(100_000_000_000L, addedAtFrom("100000000000"))
        assertEquals(86_400_000L, addedAtFrom("02.01.1970"))
        assertNull(addedAtFrom("0"))
        assertNull(addedAtFrom((System.currentTimeMillis() / 1000 + 2 * 365 * 86_400L).toString()))
    }
}
