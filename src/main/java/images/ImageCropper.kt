/*
 * crop hands back the very same item instance, unchanged.
 */
package images

import flipboard.model.FeedItem

/** Prepares an item for the item screen when its section doesn't hold it. */
object ImageCropper {
    fun crop(item: FeedItem): FeedItem = item
}
