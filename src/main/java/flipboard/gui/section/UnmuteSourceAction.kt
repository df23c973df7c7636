/*
 * Undo action for a muted-source toast. It unmutes the event's source domain and posts an
 * UNMUTED_SOURCE event for the same item so listeners can react.
 */
package flipboard.gui.section

import flipboard.service.FeedbackManager
import flipboard.service.FeedbackManager.FeedbackEvent
import flipboard.service.FeedbackManager.FeedbackType

internal class UnmuteSourceAction(
        private val feedbackManager: FeedbackManager,
        private val feedbackEvent: FeedbackEvent
) : Function0<Unit> {

    override operator fun invoke() {
        feedbackManager.unmuteSources(listOf(feedbackEvent.item.sourceDomain))
        feedbackManager.eventBus.post(FeedbackEvent(FeedbackType.UNMUTED_SOURCE, feedbackEvent.item))
    }
}
