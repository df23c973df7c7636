package flipboard.gui.section

import android.content.Context
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.RemoteConfig as ConfigService
import flipboard.service.Section
import ui.ActionItemViewHolder
import ui.SectionNavigator

internal class TrademarkReportHandler(
        private val target: FeedItem,
        private val askedFrom: Section,
        private val usage: String,
        private val context: FlipboardActivity
) : Function1<ActionItemViewHolder, Unit> {

    override operator fun invoke(it: ActionItemViewHolder) {
        // Logs the report with reason "infringe_ip" before opening the trademark page, so it is
        // logged even if the page fails.
        FeedbackActions.copyrightReport(target, askedFrom, true, "infringe_ip", usage)
        // Shadows the property as a plain Context for getString and openWebPage.
        val context: Context = this.context
        SectionNavigator.openWebPage(context, context.getString(R.string.legal_web_page_trademark), ConfigService.config.trademarkUrl, usage)
    }
}
