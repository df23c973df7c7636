/*
 * Wraps a single reportItem call for a tapped row, and the nullable activity is passed through
 * unchanged.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import ui.ActionItemViewHolder

/**
 * For users to report an intrusive ad.
 */
internal class IntrusiveAdReportHandler(
        private val activity: FlipboardActivity?,
        private val item: FeedItem,
        private val askedFrom: Section,
        private val usage: String

) : Function1<ActionItemViewHolder, Unit> {

    override operator fun invoke(viewHolder: ActionItemViewHolder) {
        // The two strings are the category and reason keys, and the trailing false is forwarded to
        // reportItem.
        FeedbackActions.reportItem(activity, item, askedFrom, usage, "intrusiveads", "intrusive_ad",  false)
    }

}
