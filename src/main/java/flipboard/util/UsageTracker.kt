/*
 * Sends usage events for what was shown. A commentary view is posted as viewed in general, with
 * its type, target id and an author id that may be null.
 */
package flipboard.util

import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData

object UsageTracker {
    /** A commentary was shown. */
    fun logCommentary(type: String, id: String, authorId: String?) =
            UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.general)
                    .set(CommonEventData.type, type)
                    .set(CommonEventData.target_id, id)
                    .set(CommonEventData.author_id, authorId)
                    .submit()
}
