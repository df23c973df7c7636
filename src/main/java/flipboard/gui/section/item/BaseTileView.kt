/*
 * Holds the tile view, the enum for its side and the binder that fills it. A subclass must set the
 * four lateinit views before DiscoveryGridTileBinder.bind runs, or reading them throws. The binder
 * then loads the image, sets the three texts and installs the tap handler.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import utils.setTextAndVisibility
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.gui.section.openItem
import flipboard.service.Section
import flipboard.util.ImageLoader
import util.findActivity

/** A tile of a discovery module or carousel: an image, a title and two subtitles, from its layout. */
open class BaseTileView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : LinearLayout(context, attrs, defStyleAttr) {
    init {
        orientation = VERTICAL
    }

    /**
     * Not set here; each tile subclass must assign all four.
     */
    lateinit var imageView: ImageView
    lateinit var titleView: TextView
    lateinit var primarySubTitleView: TextView
    lateinit var secondarySubTitleView: TextView
}

/** The side of a square tile that its parent sets; the image takes its size from it. */
enum class Dimension { HEIGHT, WIDTH }

/** Fills a tile with an item; a tap on the tile opens the item. */
class DiscoveryGridTileBinder(private val tile: BaseTileView, private val section: Section?, private val navFrom: String) {
    fun bind(item: FeedItem) {
        ImageLoader.with(tile.context).load(item.availableImage).into(tile.imageView)
        tile.titleView.setTextAndVisibility(item.title)
        tile.primarySubTitleView.setTextAndVisibility(item.subtitle)
        tile.secondarySubTitleView.setTextAndVisibility(item.authorDisplayName)
        // A tap does nothing when the item fails toValidItem or the binder has no section; the
        // check runs on each tap, against the item captured by this bind.
        tile.setOnClickListener { view ->
            val validItem = item.toValidItem() ?: return@setOnClickListener
            section?.let { openItem(validItem, it, activity = findActivity(view), wasPreselected = false, viewToAnimateFrom = view, navFrom = navFrom) }
        }
    }
}
