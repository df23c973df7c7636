/*
 * A horizontal row for a set of items. It shows one circular avatar for each item, followed by one
 * text view listing the authors' names. Every call to setItems rebuilds the row from scratch.
 * setInverted only recolours the names.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.widget.ImageView
import android.widget.LinearLayout
import flipboard.core.R
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.util.ImageLoader
import util.ContextColors

/** The authors of the statuses that passed an item on: their pictures in a row, then their names. */
class ReferredByView(context: Context) : LinearLayout(context) {
    /**
     * This view is created once and kept across rebuilds. removeAllViews detaches it, so adding it
     * again at the end does not fail for already having a parent.
     */
    private val names = FLTextView(context)

    fun setItems(items: List<FeedItem>) {
        // Clears the avatars from the last call, so repeated calls do not pile them up.
        removeAllViews()
        val size = resources.getDimensionPixelSize(R.dimen.attribution_avatar_size)
        for (item in items) {
            val avatar = ImageView(context)
            ImageLoader.with(context).circleCrop().load(item.authorImage).placeholder(R.drawable.avatar_default).into(avatar)
            addView(avatar, LayoutParams(size, size))
        }
        // Items with no author name are skipped here, but still get an avatar. The number of
        // pictures and names can therefore differ.
        names.text = items.mapNotNull { it.authorDisplayName }.joinToString(", ")
        addView(names)
    }

    fun setInverted(inverted: Boolean) {
        names.setInverted(inverted)
        // On a dark background the names are white. Otherwise they use the theme's textPrimary
        // colour.
        names.setTextColor(if (inverted) Color.WHITE else ContextColors.getAttrColor(context, R.attr.textPrimary))
    }
}
