/*
 * Passes each commentary change on a FeedItem on to the wrapped CommentaryView's updateCommentary.
 */
package flipboard.gui.section.item

import flipboard.model.FeedItem

class CommentaryObserver(private val view: CommentaryView) : FeedItem.CommentaryChangedObserver {

    override fun onCommentaryChanged(item: FeedItem) {
        view.updateCommentary(item)
    }
}
