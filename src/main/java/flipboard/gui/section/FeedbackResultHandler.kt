/*
 * Reacts to feedback events from an Rx stream by showing the user a confirmation. Each event is
 * cast to FeedbackEvent and dispatched on its type: three types share a thank-you message, and
 * flagged items get their own message. A muted source gets a toast with dismiss and undo buttons,
 * and any other type is ignored.
 */
package flipboard.gui.section

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ActionToast
import flipboard.service.FeedbackManager
import flipboard.service.FeedbackManager.FeedbackEvent
import flipboard.service.FeedbackManager.FeedbackType
import ui.MessageHelper
import util.StringFormatter
import io.reactivex.rxjava3.functions.Consumer

internal class FeedbackResultHandler(
        private val view: View,
        private val activity: FlipboardActivity,
        private val feedbackManager: FeedbackManager
) : Consumer<Any> {

    override fun accept(event: Any) {
        // The cast throws ClassCastException for anything that is not a FeedbackEvent.
        handleFeedbackResult(event as FeedbackEvent)
    }

    private fun handleFeedbackResult(event: FeedbackEvent) {
        when (event.type) {
            FeedbackType.OFF_TOPIC, FeedbackType.DISINTEREST, FeedbackType.REPORT_PAYWALL -> {
                MessageHelper.show(view, activity, R.string.thank_you_feedback, null)
            }
            FeedbackType.FLAGGED_ITEM -> {
                MessageHelper.show(view, activity, R.string.hidden_item_text_marked_inappropriate, null)
            }
            FeedbackType.MUTED_ITEM -> {
                // Title and subtitle both put the item's source domain into their format strings,
                // and undo runs UnmuteSourceAction with this same event.
                val title = StringFormatter.format(activity.getString(R.string.source_muted_title_format), event.item.sourceDomain)
                val message = StringFormatter.format(activity.getString(R.string.source_muted_subtitle_format), event.item.sourceDomain)
                with(ActionToast.create(activity, title, message)) {
                    addDismissButton(R.string.hint_flip_directions_dismiss)
                    addActionButton(R.string.undo_button, UnmuteSourceAction(feedbackManager, event))
                    show()
                }
            }
            else -> {

            }
        }
    }
}
