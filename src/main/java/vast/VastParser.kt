/*
 * Pulls a VAST document's duration and tracking URLs with a pull parser, acting on start tags and
 * skipping every other event.
 */
package vast

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.StringReader

/** A VAST video ad: its length, and the URLs to call as playback reaches each event. */
class Vast(val durationMs: Int, val tracking: Map<String, List<String>>)

object VastParser {
    /** Null without a document or when it doesn't parse. */
    @JvmStatic
    fun parse(xml: String?): Vast? {
        xml ?: return null
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(xml))
        var durationMs = 0
        val tracking = mutableMapOf<String, MutableList<String>>()
        try {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // Duration folds its H:M:S parts into seconds, so 00:01:30.5 gives 90.5 s and
                // 90500 ms, and a later Duration tag overwrites an earlier one. Tracking URLs
                // gather per event in document order.
                when (parser.name) {
                    "Duration" -> durationMs = (parser.nextText().trim().split(":").fold(0.0) { total, part -> total * 60 + part.toDouble() } * 1000).toInt()
                    "Tracking" -> tracking.getOrPut(parser.getAttributeValue(null, "event")) { mutableListOf() }.add(parser.nextText().trim())
                }
            }
        } catch (e: XmlPullParserException) {
            // Malformed XML gives null rather than a partial result.
            return null
        }
        return Vast(durationMs, tracking)
    }
}
