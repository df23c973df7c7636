/*
 * Binds a package's items to tiles. The adapter picks a view type per item, creates the matching
 * holder with a fixed tile width, and hands binding to that holder's own bind. Video tiles get a
 * separate holder around a video view, and the adapter marks their carousel page active or
 * inactive as the views attach and detach.
 */
package packages

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.section.item.PackageItemViewHolder
import flipboard.gui.section.item.StoryboardVideoView
import flipboard.model.FeedItem
import flipboard.service.Section

/** One item of a package (a storyboard), shown by the holder made for its kind. */
open class PackageItem

/** An item shown as a tile with its commentary. */
class TileItem(val item: FeedItem?) : PackageItem()

/**
 * Every holder the adapter creates extends this, so binding goes through one call whatever the
 * item's kind.
 */
abstract class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bind(packageItem: PackageItem, section: Section)
}

/** A package's items in a row of tiles. */
class PackageAdapter(private val section: Section, private val items: List<PackageItem>) : RecyclerView.Adapter<ItemViewHolder>() {
    override fun getItemCount() = items.size

    /** The storyboard's videos play in their tiles; other items show with their commentary. */
    override fun getItemViewType(position: Int) = if ((items[position] as? TileItem)?.item?.isVideo == true) 1 else 0

    /**
     * Type 1 gets a video view and any other type gets a package item holder; both take the tile
     * width and the parent's full height.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder = (if (viewType == 1) VideoTileHolder(StoryboardVideoView(parent.context)) else PackageItemViewHolder(parent.context)).apply {
        itemView.layoutParams = RecyclerView.LayoutParams(parent.resources.getDimensionPixelSize(R.dimen.tile_width), ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) = holder.bind(items[position], section)

    /** A video tile's page is active while it shows. */
    override fun onViewAttachedToWindow(holder: ItemViewHolder) {
        (holder.itemView as? StoryboardVideoView)?.setCarouselPageActive(true)
    }

    override fun onViewDetachedFromWindow(holder: ItemViewHolder) {
        (holder.itemView as? StoryboardVideoView)?.setCarouselPageActive(false)
    }
}

private class VideoTileHolder(private val view: StoryboardVideoView) : ItemViewHolder(view) {
    /**
     * The cast and the !! hold because only a TileItem with a non-null video item is given type 1.
     */
    override fun bind(packageItem: PackageItem, section: Section) = view.bind(section, section, (packageItem as TileItem).item!!)
}
