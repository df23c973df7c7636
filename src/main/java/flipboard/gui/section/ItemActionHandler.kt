/*
 * Forwards a tap on an item row to FeedbackActions.updateItem with the stored item, section and
 * usage string; the tapped view holder itself is ignored.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import ui.ActionItemViewHolder

internal class ItemActionHandler(
        private val activity: FlipboardActivity,
        private val item: FeedItem,
        private val askedFrom: Section,
        private val usage: String
) : Function1<ActionItemViewHolder, Unit> {

    override operator fun invoke(viewHolder: ActionItemViewHolder) {
        FeedbackActions.updateItem(activity, item, askedFrom, usage)
    }
}
