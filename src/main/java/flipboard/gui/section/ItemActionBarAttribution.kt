/*
 * Shows an item's author in the action bar and tells the caller which item's text to use as the
 * caption.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import flipboard.core.R
import flipboard.gui.FLStaticTextView
import flipboard.model.FeedItem
import flipboard.service.Section
import util.ContextColors

/** Who an item comes from, in its action bar. */
class ItemActionBarAttribution(context: Context, attrs: AttributeSet?) : FLStaticTextView(context, attrs) {
    /** Shows the item's author; the item's text is the caption. */
    fun bind(section: Section, item: FeedItem): FeedItem? {
        text = item.authorDisplayName
        return item
    }

    /** Shows the status's author; the caption is the text a retweet passes on. */
    fun bindStatus(section: Section, item: FeedItem): FeedItem? {
        text = item.authorDisplayName
        // The author shown is this item's own, even when the returned item is a different one.
        return item.findOriginal()
    }

    override fun setInverted(inverted: Boolean) {
        super.setInverted(inverted)
        // The text is white on inverted backgrounds; otherwise it takes the theme's textPrimary.
        setTextColor(if (inverted) Color.WHITE else ContextColors.getAttrColor(context, R.attr.textPrimary))
    }
}
