package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.RemoteConfig
import flipboard.service.Section
import ui.ActionItemViewHolder
import ui.SectionNavigator

internal class TrademarkReportHandler(
        private val target: FeedItem,
        private val askedFrom: Section,
        private val usage: String,
        private val activity: FlipboardActivity
) : Function1<ActionItemViewHolder, Unit> {

    override operator fun invoke(viewHolder: ActionItemViewHolder) {
        FeedbackActions.copyrightReport(target, askedFrom, true, "infringe_ip", usage)
        // Both calls pass the same usage string.
        SectionNavigator.openWebPage(activity, activity.getString(R.string.legal_web_page_trademark), RemoteConfig.config.trademarkUrl, usage)
    }
}
