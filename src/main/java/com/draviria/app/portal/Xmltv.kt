package com.draviria.app.portal

import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

/**
 * XMLTV — the open programme-guide format (`<programme>` with `start`/`stop` in
 * `"yyyyMMddHHmmss ±HHMM"`).
 *
 * The feed is *streamed* with a SAX parser (`parse`), never loaded whole, and bounded: only
 * programmes for channels we can place, inside the window of interest, capped per channel and in
 * total. The parse is a pure fold over an [InputStream].
 */
object Xmltv {

    /** Cap on the total programmes retained from one guide. */
    const val ENTRY_LIMIT = 60_000

    /** Cap on programmes kept per channel. */
    const val PER_CHANNEL_LIMIT = 400

    /**
     * Collects programmes from an XMLTV [input]. [known] maps the channel id a
     * `<programme channel="">` points at to the id we file it under. Only programmes that overlap
     * `[from, until]` are kept. Entries are grouped per resolved channel id and time-sorted.
     * Best-effort: a truncated/odd feed yields whatever was read, and nothing on a hard failure.
     */
    fun parse(
        input: InputStream,
        known: Map<String, String>,
        from: Long,
        until: Long,
        fallbackZone: TimeZone = TimeZone.getTimeZone("UTC"),
        entryLimit: Int = ENTRY_LIMIT,
        perChannelLimit: Int = PER_CHANNEL_LIMIT,
    ): Map<String, List<EpgEntry>> {
        val out = HashMap<String, MutableList<EpgEntry>>()
        var kept = 0

        class Handler : DefaultHandler() {
            var channelId: String? = null
            var start = 0L
            var stop = 0L
            var title = StringBuilder()
            var description = StringBuilder()
            var collecting: StringBuilder? = null

            override fun startElement(
                uri: String?, local: String?, qName: String?, attrs: Attributes?,
            ) {
                when (qName) {
                    "programme" -> {
                        // Reset at every programme so a title, description or channel from the
                        // previous one never leaks in. Any early return below leaves channelId
                        // null, so its title and desc are ignored and endElement adds nothing.
                        channelId = null; collecting = null; title = StringBuilder(); description = StringBuilder()
                        attrs ?: return
                        val raw = attrs.getValue("channel") ?: return
                        val resolved = known[raw] ?: return
                        val s = millisOf(attrs.getValue("start"), fallbackZone) ?: return
                        val e = millisOf(attrs.getValue("stop"), fallbackZone) ?: return
                        // Keep only programmes that overlap the window and have positive length.
                        // With from=1000 and until=2000, a 1500–2500 programme is kept, but
                        // 2001–3000 and 900–900 are dropped.
                        if (e <= s || s > until || e < from) return
                        // The per-channel cap counts entries already added, so extra programmes
                        // for a full channel are skipped before any text is collected.
                        if ((out[resolved]?.size ?: 0) >= perChannelLimit) return
                        channelId = resolved; start = s; stop = e
                    }
                    "title" -> if (channelId != null) collecting = title
                    "desc" -> if (channelId != null) collecting = description
                }
            }

            override fun characters(ch: CharArray?, offset: Int, length: Int) {
                // Text can arrive in several chunks. The cap is checked before appending, so a
                // field may pass 400 chars by up to one chunk.
                val sink = collecting ?: return
                ch ?: return
                // Cap each field so a pathological description can't balloon memory.
                if (sink.length < 400) sink.append(ch, offset, length)
            }

            override fun endElement(uri: String?, local: String?, qName: String?) {
                when (qName) {
                    "title", "desc" -> collecting = null
                    "programme" -> {
                        val id = channelId ?: return
                        out.getOrPut(id) { ArrayList() }.add(
                            EpgEntry(
                                id = "$id-$start", channelId = id,
                                title = title.toString().trim(),
                                description = description.toString().trim().takeIf { it.isNotEmpty() },
                                startMillis = start, stopMillis = stop,
                            )
                        )
                        channelId = null
                        kept++
                        if (kept >= entryLimit) throw SAXException("enough") // stop reading early
                    }
                }
            }
        }

        try {
            val factory = SAXParserFactory.newInstance()
            // Never fetch external entities or DTDs named by the feed; unsupported features are skipped.
            for (feature in listOf(
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd",
            )) runCatching { factory.setFeature(feature, false) }
            val parser = factory.newSAXParser()
            parser.parse(input, Handler())
        } catch (e: Throwable) {
            // Truncated / malformed feed, or the intentional early stop — keep what we have.
        }
        // The feed order is not relied on. sortedBy is stable, so programmes with equal starts
        // keep their feed order.
        return out.mapValues { (_, list) -> list.sortedBy { it.startMillis } }
    }

    /**
     * Parses an XMLTV timestamp to epoch millis, or null if unreadable. The 14-digit wall time is
     * interpreted with its `±HHMM` offset when present, else [fallbackZone].
     */
    fun millisOf(value: String?, fallbackZone: TimeZone): Long? {
        val v = value?.trim().orEmpty()
        if (v.length < 14) return null
        val digits = v.take(14)
        if (!digits.all { it.isDigit() }) return null
        // For a feed value with offset "+0100", it is glued back onto the digits with no space to
        // match the Z pattern.
        val offset = v.drop(14).trim()
        // A fresh formatter per call, since SimpleDateFormat is not thread-safe.
        val fmt = SimpleDateFormat(if (offset.isEmpty()) "yyyyMMddHHmmss" else "yyyyMMddHHmmssZ", Locale.US)
        if (offset.isEmpty()) fmt.timeZone = fallbackZone
        // A parse exception or a null result both become null.
        return runCatching { fmt.parse(digits + offset)?.time }.getOrNull()
    }
}
