/*
 * Shows one overlay text of an item, chosen by index, and is visible only while its carousel page
 * is active.
 */
package flipboard.gui.section.item

import android.content.Context
import androidx.appcompat.widget.AppCompatTextView
import flipboard.gui.section.CarouselItem
import flipboard.model.FeedItem
import flipboard.service.Section

/** An item's overlay text, over its video while the page is in view. */
class StoryboardOverlayView(context: Context) : AppCompatTextView(context), CarouselItem {
    private var index = 0

    fun setIndex(index: Int) {
        this.index = index
    }

    fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        // Reads index here, so setIndex must come first; an index past the list, or no list,
        // leaves the text empty.
        text = item.overlayCustomizations?.getOrNull(index)?.text
    }

    override fun setCarouselPageActive(active: Boolean) {
        visibility = if (active) VISIBLE else GONE
    }
}
