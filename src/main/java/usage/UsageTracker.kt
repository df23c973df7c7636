/*
 * Builds a usage event that targets the section's remote id. Note that UsageEvent.create takes the
 * action before the category.
 */
package usage

import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object UsageTracker {
    /** An event about the section. */
    fun create(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section): UsageEvent =
            UsageEvent.create(action, category).set(UsageEvent.CommonEventData.target_id, section.remoteId)
}
