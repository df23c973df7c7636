/*
 * Sends one item_open usage record with the section id, item id and position. The result and any
 * error are dropped, and nothing keeps the subscription.
 */
package metrics

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** Reports opens of metric items to the content server. */
object MetricsTracker {
    fun trackItemOpen(section: Section, item: FeedItem, position: Int) {
        FlipboardManager.instance.flapClient.api
                .submitUsage(mapOf("event_action" to "item_open", "section_id" to section.remoteId, "item_id" to item.id, "position" to position))
                .subscribe({}, {})
    }
}
