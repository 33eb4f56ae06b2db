/*
 * Tests Xmltv.parse on small XMLTV feeds and Xmltv.millisOf on timestamps. feed wraps programme
 * elements in a tv root and returns them as a byte stream, and prog writes one programme with a
 * title and a description.
 */
package com.draviria.app.portal

import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class XmltvTest {
    private val utc = TimeZone.getTimeZone("UTC")
    private val h = 3_600_000L

    private fun feed(vararg programmes: String) = """<?xml version="1.0"?><tv>${programmes.joinToString("")}</tv>""".byteInputStream()
    private fun prog(ch: String, start: String, stop: String, title: String) =
        """<programme channel="$ch" start="$start" stop="$stop"><title>$title</title><desc>About $title</desc></programme>"""

    @Test
    fun `keeps programmes of known channels inside the window, sorted and filed under our id`() {
        // from is 2026-01-01 00:00 UTC, and the window runs for 24 hours.
        val from = Xmltv.millisOf("20260101000000", utc)!!
        // Early at 01:00 +0100 is 00:00 UTC, before Late at 02:00 UTC, so it sorts first and
        // starts exactly at from; the channel other is not in known, and the 5 January programme
        // lies past the window.
        val guide = Xmltv.parse(
            feed(
                prog("bbc.uk", "20260101020000 +0000", "20260101030000 +0000", "Late"),
                prog("bbc.uk", "20260101010000 +0100", "20260101020000 +0100", "Early"),
                prog("other", "20260101010000 +0000", "20260101020000 +0000", "Unknown channel"),
                prog("bbc.uk", "20260105010000 +0000", "20260105020000 +0000", "Past the window"),
            ),
            known = mapOf("bbc.uk" to "7"), from = from, until = from + 24 * h,
        )
        // Programmes are filed under the mapped id 7, not under bbc.uk.
        assertEquals(setOf("7"), guide.keys)
        val list = guide.getValue("7")
        assertEquals(listOf("Early", "Late"), list.map { it.title })
        assertEquals(from, list[0].startMillis)
        assertEquals(from + h, list[0].stopMillis)
        assertEquals("About Early", list[0].description)
    }

    @Test
    fun `caps per channel and survives a truncated feed`() {
        val from = Xmltv.millisOf("20260101000000", utc)!!
        // Programme P(it) starts at minute it*10 and stops five minutes later, so P0 runs 00:00 to
        // 00:05 and P4 runs 00:40 to 00:45, all inside the one-hour window.
        val text = (0 until 5).joinToString("") { prog("a", "2026010100${it}000", "2026010100${it}500", "P$it") }
        val truncated = ("<tv>$text<programme channel=\"a\"").byteInputStream()
        // perChannelLimit 3 keeps P0 to P2, and the unclosed programme at the end does not throw.
        val guide = Xmltv.parse(truncated, mapOf("a" to "a"), from, from + h, utc, perChannelLimit = 3)
        assertEquals(listOf("P0", "P1", "P2"), guide.getValue("a").map { it.title })
    }

    @Test
    fun `reads offsets and rejects short or non numeric times`() {
        // 01:00 at +0100 is the epoch; without an offset, the UTC zone passed in gives 3_600_000.
        assertEquals(0L, Xmltv.millisOf("19700101010000 +0100", utc))
        assertEquals(3_600_000L, Xmltv.millisOf("19700101010000", utc))
        // Ten characters are too short, and an x among the digits is refused.
        assertNull(Xmltv.millisOf("1970010101", utc))
        assertNull(Xmltv.millisOf("1970x101010000", utc))
        // Input that is not XML gives an empty guide rather than an exception.
        assertTrue(Xmltv.parse("not xml".byteInputStream(), emptyMap(), 0, 1).isEmpty())
    }
}
