/*
 * Turns section titles in text into clickable, coloured spans. linkifySectionLinks copies the
 * text, finds each title, and attaches a SectionLinkSpan that fires ad click tracking before the
 * caller's handler.
 */
package util

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.Ad
import flipboard.service.AdTracking

/** A link to a section, in the given colour; a click tracks the ad's click when there is one. */
class SectionLinkSpan(val link: ValidSectionLink, private val color: Int, private val bold: Boolean, private val ad: Ad?, private val onClick: (View) -> Unit) : ClickableSpan() {
    override fun onClick(widget: View) {
        ad?.let { AdTracking.trackClick(it.click_tracking_urls, it) }
        onClick.invoke(widget)
    }

    /**
     * Because super isn't called, links get neither the default underline nor the default link
     * colour.
     */
    override fun updateDrawState(paint: TextPaint) {
        paint.color = color
        paint.isFakeBoldText = bold
    }
}

/**
 * Makes the first place each section link's title shows in the text a link; links to the
 * section of [linkContext] stay plain.
 */
fun CharSequence.linkifySectionLinks(sectionLinks: List<ValidSectionLink>?, linkColor: Int, ad: Ad?, bold: Boolean, linkContext: String, onClick: (ValidSectionLink) -> Unit): CharSequence {
    val text = SpannableStringBuilder(this)
    // A null list gives back an unlinked copy, and a link whose title is null is skipped.
    for (link in sectionLinks.orEmpty()) {
        val title = link.title() ?: continue
        // Only the first case-sensitive match is linked: in "Tech and Tech News" the title "Tech"
        // spans only 0 to 4.
        val start = text.indexOf(title)
        if (start < 0 || link.remoteId() == linkContext) continue
        text.setSpan(SectionLinkSpan(link, linkColor, bold, ad) { onClick(link) }, start, start + title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return text
}
