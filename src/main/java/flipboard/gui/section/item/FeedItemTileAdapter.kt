/*
 * Makes one tile per item, all of the adapter's one type, sized to the dimen tile_width and the
 * parent's full height. Each tile is filled through a fresh DiscoveryGridTileBinder when it is
 * bound. ListAdapter diffs each submitted list with SameItem off the main thread.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section

/** The tiles a carousel shows; the attribute tileType gives them by ordinal. */
enum class AdapterTileType { STANDARD_SQUARE, TALL }

/** A carousel's tiles, each item in a tile of the type, filled by DiscoveryGridTileBinder. */
open class FeedItemTileAdapter(private val tileType: AdapterTileType, private val section: Section?, private val navFrom: String = "discovery_module_carousel") :
        ListAdapter<FeedItem, RecyclerView.ViewHolder>(SameItem) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The adapter has one view type, so viewType is not read; the tile class follows tileType
        // alone.
        val tile = when (tileType) {
            AdapterTileType.STANDARD_SQUARE -> StandardSquareTile(parent.context)
            AdapterTileType.TALL -> TallDiscoveryCarouselItem(parent.context)
        }
        tile.layoutParams = RecyclerView.LayoutParams(parent.resources.getDimensionPixelSize(R.dimen.tile_width), ViewGroup.LayoutParams.MATCH_PARENT)
        return object : RecyclerView.ViewHolder(tile) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
            DiscoveryGridTileBinder(holder.itemView as BaseTileView, section, navFrom).bind(getItem(position))

    private object SameItem : DiffUtil.ItemCallback<FeedItem>() {
        override fun areItemsTheSame(oldItem: FeedItem, newItem: FeedItem) = oldItem.id == newItem.id

        // Identity, not equality: a new FeedItem object with the same id counts as changed, and
        // its tile is bound again.
        override fun areContentsTheSame(oldItem: FeedItem, newItem: FeedItem) = oldItem === newItem
    }
}

/** The recommended magazines, as square tiles; a tap opens the magazine. */
class MagazineRecCarouselAdapter(section: Section, items: List<FeedItem>) : FeedItemTileAdapter(AdapterTileType.STANDARD_SQUARE, section, "magazine_carousel") {
    init {
        // The list is handed over at construction; a later submitList replaces it.
        submitList(items)
    }
}
