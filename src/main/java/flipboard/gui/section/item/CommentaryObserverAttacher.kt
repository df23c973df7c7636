/*
 * Keeps the observer registered on the item only while the view is attached to a window: it is
 * added on attach and removed on detach.
 */
package flipboard.gui.section.item

import android.view.View

import flipboard.model.FeedItem

class CommentaryObserverAttacher(
    private val item: FeedItem,
    private val observer: CommentaryObserver
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        item.addObserver(observer)
    }

    override fun onViewDetachedFromWindow(v: View) {
        item.removeObserver(observer)
    }
}
