/*
 * Makes text into one clickable span that points at a section link.
 */
package app.location

import android.text.SpannableString
import android.text.Spanned
import com.flipboard.data.models.ValidSectionLink
import flipboard.gui.section.SectionNavigator
import flipboard.model.Ad
import flipboard.model.FeedSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.Section
import util.SectionLinkSpan

object LinkTextBuilder {
    /**
     * The whole text as a link to the first section link: a click opens that section (or calls
     * onClick when given).
     */
    @JvmStatic
    fun buildLinkText(text: String?, links: List<FeedSectionLink>, section: Section, ad: Ad?, navFrom: String, linkColor: Int, bold: Boolean, onClick: ((ValidSectionLink) -> Unit)?): CharSequence? {
        // Skips links that don't convert to a ValidSectionLink and uses the first one that does.
        val link = links.firstNotNullOfOrNull { toValidSectionLink(it) }
        // Null text stays null, and text with no usable link comes back as plain text without a
        // span.
        if (text == null || link == null) return text
        return SpannableString(text).apply {
            // The span carries the ad, and on a click the caller's onClick takes priority over the
            // default navigation.
            val span = SectionLinkSpan(link, linkColor, bold, ad) { widget ->
                if (onClick != null) onClick(link) else SectionNavigator.openSectionLink(widget.context, link, navFrom)
            }
            // The span covers every character, and being exclusive at both ends, text added at its
            // edges is not linked.
            setSpan(span, 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}
