/*
 * Turns a tap into a dialog-backed report of the item as nsfw, passing the same key twice; the
 * activity may be null and the view holder is unused.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import ui.ActionItemViewHolder

internal class NsfwReportHandler(
        private val activity: FlipboardActivity?,
        private val item: FeedItem,
        private val askedFrom: Section,
        private val usage: String
) : Function1<ActionItemViewHolder, Unit> {

    override operator fun invoke(viewHolder: ActionItemViewHolder) {
        FeedbackActions.reportWithDialog(activity, item, askedFrom, usage, "nsfw", "nsfw")
    }

}
