/*
 * Reports a paywalled item in three steps on tap. It sends a flag request with the reason paywall,
 * logs the feedback, and posts a REPORT_PAYWALL event, a type FeedbackResultHandler answers with a
 * thank-you.
 */
package flipboard.gui.section

import extensions.observeOnMain
import extensions.subscribeOnIo
import flipboard.model.FeedItem
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FeedbackManager.FeedbackEvent
import flipboard.service.FeedbackManager.FeedbackType
import flipboard.service.FlipboardManager
import flipboard.service.Section
import rx.SubscriberCallback
import ui.ActionItemViewHolder

internal class PaywallReportHandler(

        private val target: FeedItem,
        private val askedFrom: Section,
        private val usage: String

) : Function1<ActionItemViewHolder, Unit> {

    override operator fun invoke(viewHolder: ActionItemViewHolder) {
        val manager = FlipboardManager.instance
        val client = manager.flapClient.api
        // The item's own report section id is used when it is set; otherwise the section the menu
        // was opened from is used.
        val response = client.flagItem(target.socialActivityId, target.sectionIdToReportWhenFlagged ?: askedFrom.sectionId, target.sourceURL, "paywall")

        // The request runs on the IO scheduler, and the log and event post below happen at once
        // without waiting for it.
        response.subscribeOnIo().observeOnMain().subscribe(SubscriberCallback<FlipboardBaseResponse>())
        FeedbackActions.logFeedback(target, askedFrom, true, "paywall", null, usage)
        manager.feedbackManager.eventBus.post(FeedbackEvent(FeedbackType.REPORT_PAYWALL, target))
    }
}
