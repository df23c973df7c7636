package flipboard.gui.section.item

import android.content.Context

import flipboard.model.FeedItem
import flipboard.service.Section

import packages.ItemViewHolder
import packages.PackageItem
import packages.TileItem

class PackageItemViewHolder(
    context: Context,
    private val view: CommentaryView = CommentaryView(context).apply {
        setNGL(true)
    }
) : ItemViewHolder(view) {

    override fun bind(packageItem: PackageItem, section: Section) {
        // Throws ClassCastException unless packageItem is a TileItem. A tile without an item binds
        // null.
        view.bind(null, section, (packageItem as TileItem).item)
    }
}
