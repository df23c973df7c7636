/*
 * Follows the same shape as the other dialog reports, using offensive for both keys passed to
 * reportWithDialog. The activity is nullable, and the view holder passed on tap is ignored.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import ui.ActionItemViewHolder

/**
 * For users to report offensive content.
 */
internal class OffensiveReportHandler(
        private val activity: FlipboardActivity?,
        private val item: FeedItem,
        private val askedFrom: Section,
        private val usage: String
) : Function1<ActionItemViewHolder, Unit> {

    override operator fun invoke(viewHolder: ActionItemViewHolder) {
        FeedbackActions.reportWithDialog(activity, item, askedFrom, usage, "offensive", "offensive")
    }
}
