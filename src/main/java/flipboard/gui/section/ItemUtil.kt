/*
 * Stateless helpers that turn a feed item into display text: a title, a source, a reason link, or
 * a coloured subtitle built from the parts the caller asks for. There is also a cheap blur that
 * shrinks a bitmap instead of filtering each pixel.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Bitmap
import app.location.LinkTextBuilder
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import flipboard.model.FeedItem
import flipboard.service.Section

object ItemUtil {
    /** The item's title, else its plain text. */
    @JvmStatic
    fun getDisplayTitle(item: FeedItem): String? = item.title ?: item.plainText

    /** Where the item comes from: its source's domain, or null. */
    @JvmStatic
    fun getActivityText(item: FeedItem): String? = item.sourceDomain

    /**
     * A blurred copy of the bitmap: shrunk by radius / 16 with filtering, so that a view scaling
     * it back up smooths it further. Blurring by downsampling needs no per-pixel pass.
     */
    @JvmStatic
    fun blur(context: Context, bitmap: Bitmap, radius: Int): Bitmap? {
        // The shrink factor is radius / 16, but never below 1. A radius of 40 gives a factor of 2,
        // so an 800×600 bitmap becomes 400×300. Any radius under 32 gives a factor of 1, so the
        // copy keeps the original size and gets no blur.
        val factor = maxOf(1, radius / 16)
        // Each side is held to at least one pixel, because createScaledBitmap rejects a width or
        // height of zero. A 10-pixel-wide bitmap with a factor of 16 would otherwise scale to
        // width 0.
        return Bitmap.createScaledBitmap(bitmap, maxOf(1, bitmap.width / factor), maxOf(1, bitmap.height / factor), true)
    }

    /** Why the item is in the feed, as a link to the item's topic. */
    @JvmStatic
    fun getReasonText(item: FeedItem, section: Section, navFrom: String, linkColor: Int): CharSequence? =
            LinkTextBuilder.buildLinkText(item.reason, listOfNotNull(item.topicSectionLink), section, item.flintAd, navFrom, linkColor, false, null)

    /** The line under an attribution's author: where the item comes from. */
    @JvmStatic
    fun getSubtitleText(item: FeedItem, section: Section, navFrom: String, linkColor: Int, socialCard: Boolean): CharSequence? = item.sourceDomain
    /** The item's author, source domain and service, each if asked for and known, in the colour. */
    @JvmStatic
    fun buildSubtitle(context: Context, section: Section, item: FeedItem, color: Int, showAuthor: Boolean, showSource: Boolean, showService: Boolean): CharSequence? {
        // takeIf turns a part into null when its flag is off, and listOfNotNull drops both
        // switched-off parts and unknown values. With an author "A", a service "x" and showSource
        // false, the parts are [A, x].
        val parts = listOfNotNull(item.authorDisplayName.takeIf { showAuthor }, getActivityText(item).takeIf { showSource }, item.service.takeIf { showService })
        // The parts are joined with " · ", so the example gives "A · x". When no part is left, the
        // result is null rather than an empty string. A single colour span covers the whole text.
        return if (parts.isEmpty()) null else SpannableString(parts.joinToString(" · ")).apply { setSpan(ForegroundColorSpan(color), 0, length, 0) }
    }
}
