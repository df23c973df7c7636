/*
 * Builds one section "viewed" usage event per report and submits it at once. viewed fills in the
 * section's remote id, the type and the display style. Each public method then adds the item ids
 * it covers: tiles seen together go out as one event listing all their ids, and a whole module
 * goes out with its own id and its position.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData

/** Reports which of a section's modules and tiles the user saw, as usage events. */
class SectionViewUsageTracker(private val section: Section) {
    /** The tiles of a module in view together. */
    fun track(items: List<FeedItem>, module: FeedItem, section: Section, displayStyle: String) =
            viewed(section, module.type, displayStyle).set(CommonEventData.item_ids, items.map { it.id }).submit()

    /**
     * Uses the tracker's own section, and passes the module's type as both the type and the
     * display style.
     */
    fun trackVisibleItems(items: List<FeedItem>, module: FeedItem) = track(items, module, section, module.type)

    /** A module shown as a whole, at its place in the feed. */
    fun trackSection(section: Section, module: FeedItem, type: String, displayStyle: String, position: Int?) =
            viewed(section, type, displayStyle).set(CommonEventData.item_ids, listOf(module.id)).set(CommonEventData.position, position).submit()

    private fun viewed(section: Section, type: String?, displayStyle: String) =
            UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.section)
                    .set(CommonEventData.target_id, section.remoteId)
                    .set(CommonEventData.type, type)
                    .set(CommonEventData.display_style, displayStyle)
}
