/*
 * Sends mute or unmute requests for source domains to the server for the signed-in user, and holds
 * a bus for feedback events.
 */
package flipboard.service

import flipboard.model.FeedItem
import flipboard.util.EventBus
import rx.SubscriberCallback

/** The user's feedback on items: the sources they muted, on the server, and what came of feedback, on the event bus. */
class FeedbackManager {
    enum class FeedbackType { OFF_TOPIC, DISINTEREST, REPORT_PAYWALL, FLAGGED_ITEM, MUTED_ITEM, UNMUTED_SOURCE }

    class FeedbackEvent(val type: FeedbackType, val item: FeedItem)

    val eventBus = EventBus<FeedbackEvent>()

    fun muteSources(domains: List<String>) = mute(domains, true)

    fun unmuteSources(domains: List<String>) = mute(domains, false)

    private fun mute(domains: List<String>, mute: Boolean) {
        val manager = FlipboardManager.instance
        /**
         * The domains go as one comma-separated parameter: a.com and b.com become a.com,b.com.
         */
        manager.flapClient.api.muteSources(manager.user.uid, domains.joinToString(","), mute).subscribe(SubscriberCallback())
    }
}
