/*
 * Connects a feed item's commentary change notices to an action bar, so that each change makes the
 * bar redraw that item's counts.
 */
package flipboard.gui.section

import flipboard.model.FeedItem

/** Refreshes the bar's counts when its item's commentary changes. */
class ItemActionBarObserver(private val actionBar: ItemActionBar) : FeedItem.CommentaryChangedObserver {
    /**
     * Runs once for every change notice; the bar is given the item that changed.
     */
    override fun onCommentaryChanged(item: FeedItem) = ItemActionBar.refreshCounts(actionBar, item)
}
